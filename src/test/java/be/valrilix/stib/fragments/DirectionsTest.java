/*
 * Checks the directions dialog of the waiting-times screen. The start spinner offers "My location"
 * plus the bookmarked stops other than the current one, and the current stop is the destination.
 * OK starts an ACTION_VIEW intent on a maps.google.com address whose saddr and daddr give
 * coordinates followed by the stop name in parentheses.
 */
package be.valrilix.stib.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import be.valrilix.stib.R;
import be.valrilix.stib.ScreenTestCase;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.model.Direction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DirectionsTest extends ScreenTestCase {

	@Test
	public void startIsMyLocationOrABookmarkedStopAndOkOpensTheRoutePlanner() throws Exception {
		LocalDatabase.getInstance().addBookmark(routeStop(95, Direction.Forward, 1002, "BOURSE", 50.8480, 4.3497));
		LocalDatabase.getInstance().addBookmark(routeStop(5, Direction.Forward, 1001, "DE BROUCKÈRE", 50.8503, 4.3527));
		WaitingTimesActivity activity = openWaitingTimes(71, 1, 1001);
		choose(activity, R.id.directions);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("directions")).getDialog();
		final Spinner from = dialog.findViewById(R.id.from_spinner);
		// The spinner's adapter is filled asynchronously, so the test waits for both entries.
		waitFor(() -> from.getAdapter().getCount() == 2);
		List<String> starts = new ArrayList<>();
		SpinnerAdapter adapter = from.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getDropDownView renders each entry as it appears in the opened spinner, and its
			// text1 holds the label.
			starts.add(text(adapter.getDropDownView(i, null, from), android.R.id.text1));
		}
		// The stop itself is left out
		assertEquals(Arrays.asList("My location", "BOURSE"), starts);
		assertEquals(Arrays.asList("Directions", "My location", "DE BROUCKÈRE", "Cancel", "OK"), texts(dialog.getWindow().getDecorView()));
		// Position 1 is BOURSE, so the route must start there rather than at the device.
		from.setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		Uri uri = started.getData();
		assertEquals("maps.google.com", uri.getHost());
		// Coordinates are written with six decimals, so 50.848 becomes 50.848000, followed by the
		// name in parentheses.
		assertEquals("50.848000,4.349700(BOURSE)", uri.getQueryParameter("saddr"));
		assertEquals("50.850300,4.352700(DE BROUCKÈRE)", uri.getQueryParameter("daddr"));
	}
}
