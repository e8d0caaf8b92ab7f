/*
 * Checks the connections dialog of the waiting-times screen. It lists the other lines' directions
 * near the current stop, and picking one opens that line's waiting times and finishes the current
 * screen. A stop given 0,0 coordinates gets only the empty text.
 */
package be.valrilix.stib.fragments;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import be.valrilix.stib.R;
import be.valrilix.stib.ScreenTestCase;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.RouteStop;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionsTest extends ScreenTestCase {

	private static View sheet(WaitingTimesActivity activity) {
		// Idles the main looper so that a dialog fragment that was just shown is attached before
		// its decor view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connections")).getDialog().getWindow().getDecorView();
	}

	@Test
	public void connectionsListTheOtherLinesAroundAndPickingOneOpensIt() throws Exception {
		WaitingTimesActivity activity = openWaitingTimes(71, 1, 1001);
		choose(activity, R.id.connections);
		final View sheet = sheet(activity);
		// The rows load asynchronously, so the test waits until more than the title is present.
		waitFor(() -> texts(sheet).size() > 2);
		// Line 71 is left out; each other line direction at its nearest stop, by line
		assertEquals(Arrays.asList("Connections at DE BROUCKÈRE", "MONTGOMERY", "DE BROUCKÈRE", "DELTA", "DE BROUCKÈRE", "FLAGEY", "BOURSE", "MONTGOMERY", "BOURSE"), texts(sheet));
		find(sheet, "FLAGEY").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		RouteStop stop = started.getParcelableExtra("destination_halt");
		assertEquals(95, stop.getRoute().getLine().getNumber());
		assertEquals(1002, stop.getHalt().getId());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stopWithoutPositionShowsTheEmptyText() throws Exception {
		WaitingTimesActivity activity = openWaitingTimes(71, 1, 1001);
		// The dialog is shown directly for a stop at latitude and longitude 0, which the test
		// treats as a stop without position.
		ConnectionsDialogFragment.newInstance(routeStop(71, Direction.Forward, 1003, "GARE CENTRALE", 0, 0)).show(activity.getSupportFragmentManager());
		final View sheet = sheet(activity);
		waitFor(() -> texts(sheet).contains("No connections"));
		assertEquals(Arrays.asList("Connections at GARE CENTRALE", "No connections"), texts(sheet));
	}
}
