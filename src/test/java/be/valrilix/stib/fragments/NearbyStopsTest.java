/*
 * Checks the nearby tab of the main screen. With a supplied location it lists the stops by
 * distance under headers of the form "NAME  (Nm)", each followed by its directions, and tapping a
 * direction opens its waiting times. Refresh reads the location again, and without the location
 * permission the page shows a message and the permission is requested.
 */
package be.valrilix.stib.fragments;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import be.valrilix.stib.R;
import be.valrilix.stib.ScreenTestCase;
import be.valrilix.stib.activities.MainActivity;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.model.RouteStop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearbyStopsTest extends ScreenTestCase {

	/**
	 * The nearby page is a child fragment of the fragment in R.id.content, so it is found through
	 * that fragment's child manager; the AssertionError fails the test when it is absent.
	 */
	private static View nearbyPage(MainActivity activity) {
		Fragment halts = activity.getSupportFragmentManager().findFragmentById(R.id.content);
		for (Fragment fragment : halts.getChildFragmentManager().getFragments()) {
			if (fragment instanceof NearbyStopsFragment) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no nearby page");
	}

	/**
	 * Headers are recognised by their trailing "m)" distance suffix; every other text is a
	 * direction.
	 */
	private static List<String> headers(View page) {
		List<String> headers = new ArrayList<>();
		for (String text : texts(page)) {
			if (text.endsWith("m)")) {
				headers.add(text);
			}
		}
		return headers;
	}

	@Test
	public void nearbyTabListsTheStopsAroundTheDevice() throws Exception {
		supplyLocation(50.8456, 4.3568);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View page = nearbyPage(activity);
		// PARC is the third header, so by the time it appears the nearest stops are listed too.
		waitFor(() -> texts(page).contains("PARC  (486m)"));
		// The two GARE CENTRALE stops side by side, then the others by distance
		assertEquals(Arrays.asList("GARE CENTRALE  (24m)", "GARE CENTRALE  (26m)", "PARC  (486m)", "BOURSE  (567m)", "DE BROUCKÈRE  (597m)"), headers(page));
		List<String> texts = texts(page);
		// Only the direction BOURSE lies between the second GARE CENTRALE header and PARC.
		assertEquals(Arrays.asList("BOURSE"), texts.subList(texts.indexOf("GARE CENTRALE  (26m)") + 1, texts.indexOf("PARC  (486m)")));
		row(find(page, "FLAGEY")).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WaitingTimesActivity.class.getName(), started.getComponent().getClassName());
		RouteStop stop = started.getParcelableExtra("destination_halt");
		assertEquals(95, stop.getRoute().getLine().getNumber());
		assertEquals(1003, stop.getHalt().getId());
	}

	@Test
	public void refreshAsksForTheLocationAgain() throws Exception {
		supplyLocation(50.8456, 4.3568);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View page = nearbyPage(activity);
		waitFor(() -> texts(page).contains("PARC  (486m)"));
		choose(activity, R.id.refresh);
		// The new location is DE BROUCKÈRE's, and BOURSE at 332m instead of 567m shows that the
		// list was reloaded.
		supplyLocation(50.8503, 4.3527);
		waitFor(() -> texts(page).contains("BOURSE  (332m)"));
		((RecyclerView) page.findViewById(android.R.id.list)).scrollToPosition(0);
		// The list has to settle after the scroll so that the first header is laid out again and
		// can be read.
		settle(activity);
		// Zero metres, because the device now stands on the stop's own coordinates.
		assertEquals("DE BROUCKÈRE  (0m)", headers(page).get(0));
	}

	@Test
	public void withoutThePermissionItShowsThePermissionMessage() throws Exception {
		// No permission is granted in this test, so the page shows the message and the activity
		// requests ACCESS_FINE_LOCATION.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View page = nearbyPage(activity);
		waitFor(() -> texts(page).contains("Location access is needed to find the nearby stops"));
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
	}
}
