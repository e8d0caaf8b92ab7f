package be.valrilix.stib.activities;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import be.valrilix.stib.R;

import java.time.Duration;

import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Taps an item of MainActivity's drawer as the user does: the home button opens the drawer, the
 * item is clicked, and the drawer closes. Robolectric draws no frames, so the drawer's slides are
 * run frame by frame here.
 */
final class MainMenu {

	static void tap(MainActivity activity, View item) {
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		slide(activity);
		item.performClick();
		slide(activity);
	}

	private static void slide(MainActivity activity) {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}
}
