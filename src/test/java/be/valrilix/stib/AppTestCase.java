package be.valrilix.stib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.util.HttpCache;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.ApiStubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in of the web API runs on a free port and the JVM's proxy settings
 * point the app's http URLs at it; the app's process-wide singletons start afresh for each test,
 * as in a new process. The helpers below open screens, act on their menus and read what they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Static, so one server on a free port (port 0) serves every test in the JVM and is started
	 * only once.
	 */
	protected static ApiStubServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = ApiStubServer.start(0);
		}
		app = RuntimeEnvironment.getApplication();
		// Clears the database singleton through reflection, so initialize builds it afresh for
		// this test's application.
		setField(LocalDatabase.class, null, "instance", null);
		LocalDatabase.initialize(app);
		// Restored for each test, since a test may point the proxy at a server of its own.
		proxyTo(server.getPort());
		DataRepository.clearCache(app);
		DataRepository.setLineOrder(false);
	}

	@After
	public void resetClock() {
		// Without this, a clock fixed by pinClock would stay in the static field for the tests
		// that follow.
		ApiStubServer.clock = Clock.system(ZoneId.of("Europe/Brussels"));
	}

	/**
	 * Fixes the stand-in's "now" at that time on Tuesday 12 March 2024, so that its waiting times,
	 * vehicles and service hours don't depend on the hour of the run; the test ends on the real clock.
	 */
	protected static void pinClock(int hour, int minute) {
		ZoneId brussels = ZoneId.of("Europe/Brussels");
		// The local time is read in the Brussels zone, and the fixed clock keeps that zone.
		ApiStubServer.clock = Clock.fixed(LocalDateTime.of(2024, 3, 12, hour, minute).atZone(brussels).toInstant(), brussels);
	}

	/** Sends the app's requests to the given local port, on new connections. */
	protected static void proxyTo(int port) throws Exception {
		// The JVM reads these standard properties when it opens plain http connections.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// Drops the instance that HttpCache holds, so it is built again after the proxy changes.
		setField(Class.forName("be.valrilix.stib.util.SingletonHolder"), field(HttpCache.class, "holder").get(null), "instance", null);
	}

	/** The device's location, through the LocationManager with its permission granted. */
	protected Location supplyLocation(double latitude, double longitude) {
		// Without these permissions and an enabled provider, the app could not read the location.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLocationEnabled(true);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		// Time and elapsed realtime are set along with accuracy so that the location is complete.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
		return location;
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
		field(type, name).set(target, value);
	}

	/** Runs the main looper, its clock going as the real one, until the condition holds, while background loads go on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 seconds; fail throws, so it never returns on timeout.
		long end = System.currentTimeMillis() + 15000;
		// Runs already posted work first, so the condition doesn't see state from before it.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// A real sleep lets background threads progress; the looper then moves its clock by
			// the same 20 ms so delayed messages come due.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Opens the waiting times of a line direction at a stop by their URL, as a shortcut does, once its menu is ready. */
	protected WaitingTimesActivity openWaitingTimes(int line, int direction, int halt) throws Exception {
		WaitingTimesActivity activity = Robolectric.buildActivity(WaitingTimesActivity.class, WaitingTimesActivity.createIntent(app, line, direction, halt)).setup().get();
		final MenuItem[] bookmark = new MenuItem[1];
		// Waits until the item exists and is enabled. The one-element array lets the lambda store
		// the item.
		waitFor(() -> (bookmark[0] = menu(activity).findItem(R.id.bookmark)) != null && bookmark[0].isEnabled());
		return activity;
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

	/** The menu of the screen's toolbar. */
	protected static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Chooses the item of the screen's toolbar menu. */
	protected static void choose(Activity activity, int itemId) {
		// Runs what the item posted before the test goes on.
		menu(activity).performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens MainActivity's drawer from the toolbar, clicks its shown items of these texts, and lets the drawer close. */
	protected static void chooseInDrawer(Activity activity, String... items) {
		// The home item is what the toolbar's navigation button sends.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(activity);
		for (String item : items) {
			find(activity.findViewById(R.id.main_menu), item).performClick();
		}
		settle(activity);
	}

	/**
	 * Runs a second of display frames, each drawn as the clock goes, as the display would: Robolectric
	 * draws none, so scrolls and animations such as the drawers' slides would never end.
	 */
	protected static void settle(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, since a bitmap can't have a zero size, as before the first layout.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
		// 50 frames of 20 ms make one second.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(canvas);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the text views under the view that are shown on the screen, in layout order. */
	protected static List<String> texts(View view) {
		List<String> result = new ArrayList<>();
		if (view.getVisibility() == View.VISIBLE) {
			// Empty texts and views scrolled or clipped off screen are left out; a TextView's
			// children, if any, are still visited.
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

	/** The text of the text view of that id under the view. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The shown text view with that text; fails when there is none. */
	protected static TextView find(View root, String text) {
		TextView view = findOrNull(root, text);
		if (view == null) {
			throw new AssertionError("\"" + text + "\" not shown in " + texts(root));
		}
		return view;
	}

	/** The shown text view with that text, or null when there is none. */
	protected static TextView findOrNull(View view, String text) {
		// Unlike texts, this checks visibility only, not whether the view is on screen; the first
		// match in depth-first order wins.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findOrNull(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list row that holds the view. */
	protected static View row(View view) {
		// The view must sit inside a RecyclerView, or the walk reaches a parent that isn't a View.
		while (!(view.getParent() instanceof RecyclerView)) {
			view = (View) view.getParent();
		}
		return view;
	}
}
