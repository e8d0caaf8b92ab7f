package be.valrilix.stib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.RouteStop;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests, on a tall phone: what a screen shows, read from its views.
 */
@Config(qualifiers = "w360dp-h1200dp")
public abstract class ScreenTestCase extends AppTestCase {

	/** Opens the waiting times of a line direction at a stop by their URL, as a shortcut does, once its menu is ready. */
	protected WaitingTimesActivity openWaitingTimes(int line, int direction, int halt) throws Exception {
		WaitingTimesActivity activity = Robolectric.buildActivity(WaitingTimesActivity.class, WaitingTimesActivity.createIntent(app, line, direction, halt)).setup().get();
		final MenuItem[] bookmark = new MenuItem[1];
		waitFor(() -> (bookmark[0] = menu(activity).findItem(R.id.bookmark)) != null && bookmark[0].isEnabled());
		return activity;
	}

	/** The menu of the screen's toolbar. */
	protected static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Chooses the item of the screen's toolbar menu. */
	protected static void choose(Activity activity, int itemId) {
		menu(activity).performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A line direction at a stop of the stand-in's network. */
	protected RouteStop routeStop(int line, Direction direction, int haltId, String name, double latitude, double longitude) throws Exception {
		Halt halt = new Halt();
		halt.setId(haltId);
		halt.setName(name);
		halt.setLatitude(latitude);
		halt.setLongitude(longitude);
		return new RouteStop(DataRepository.loadLinesById(app, false).get(line).getRoute(direction), halt);
	}

	/** Lets a second pass and draws the screen, as the display would, so that scrolls and animations end. */
	protected static void settle(View root) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown text views under the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> result = new ArrayList<>();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
				result.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					result.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return result;
	}

	/** The shown text view with that text; fails when there is none. */
	protected static View find(View root, String text) {
		View view = findOrNull(root, text);
		if (view == null) {
			throw new AssertionError("\"" + text + "\" not shown in " + texts(root));
		}
		return view;
	}

	/** The list row that holds the view. */
	protected static View row(View view) {
		while (!(view.getParent() instanceof RecyclerView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static View findOrNull(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findOrNull(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
