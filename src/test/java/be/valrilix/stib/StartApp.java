/*
 * Launches one activity of the app as a phone would, with the device placed by supplyLocation. An
 * empty intent property gives the launcher intent, a string with a colon gives a VIEW intent for
 * that URL, and anything else is taken as an action sent to MainActivity. The test keeps feeding
 * the location while it polls the activity's loaders and those of its fragments, searched through
 * child fragments, until none runs or 12 seconds pass. It then waits half a second more, prints
 * the visible texts and draws the decor view into target/screen.png.
 */
package be.valrilix.stib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import be.valrilix.stib.activities.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a phone would, in Robolectric: `mvn test -Dtest=StartApp`, optionally with
 * -Dintent=<an action or a URL>. The stand-in server answers, the device is at DE BROUCKÈRE. Once the
 * screen's loaders are done, it prints the texts on the screen and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		final Location location = supplyLocation(50.8503, 4.3527);
		String given = System.getProperty("intent", "");
		Intent intent;
		if (given.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		} else if (given.contains(":")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(given));
		} else {
			intent = new Intent(given).setClass(app, MainActivity.class);
		}
		// Only the launcher and VIEW intents lack a component, so the package manager resolves one
		// from the manifest; if no activity matches, info is null and the run stops here.
		if (intent.getComponent() == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			intent.setClassName(app, info.activityInfo.name);
		}
		final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		final LocationManager manager = (LocationManager) app.getSystemService(LOCATION_SERVICE);
		// The 12-second limit is below waitFor's own 15-second timeout, so a screen whose loaders
		// never finish is still captured instead of failing.
		long end = System.currentTimeMillis() + 12000;
		// Until the loaders are done, then a moment for their results to be shown
		waitFor(() -> {
			// The fix is re-sent on every poll, so a screen that starts listening for location
			// after launch still receives one.
			shadowOf(manager).simulateLocation(location);
			return !loading((FragmentActivity) activity) || System.currentTimeMillis() > end;
		});
		// The second wait only runs the main looper for 500 ms of real time, letting the loaded
		// results reach the views.
		long shown = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > shown);
		View root = activity.getWindow().getDecorView();
		texts(root).forEach(System.out::println);
		// setup has laid the decor view out to the screen of the qualifiers: 360x640 dp at xhdpi,
		// a scale of 2, gives 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	private static final String LOCATION_SERVICE = android.content.Context.LOCATION_SERVICE;

	/**
	 * True while the activity's own loaders or the loaders of any added fragment, at any depth of
	 * child fragments, are still running.
	 */
	private static boolean loading(FragmentActivity activity) {
		return activity.getSupportLoaderManager().hasRunningLoaders() || loading(activity.getSupportFragmentManager());
	}

	private static boolean loading(FragmentManager manager) {
		for (Fragment fragment : manager.getFragments()) {
			// Fragments that are not added are skipped, so a fragment that has been removed does
			// not keep the wait going.
			if (fragment.isAdded() && (fragment.getLoaderManager().hasRunningLoaders() || loading(fragment.getChildFragmentManager()))) {
				return true;
			}
		}
		return false;
	}
}
