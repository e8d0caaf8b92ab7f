/*
 * Checks the schedule tab of the waiting-times screen. Departures are grouped by hour, with the
 * minutes separated by two spaces, and hours after midnight come last. A letter after a minute
 * refers to a note shown at the bottom. A terminus shows "No schedule", and a failed load shows
 * only the error text.
 */
package be.valrilix.stib.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import be.valrilix.stib.R;
import be.valrilix.stib.ScreenTestCase;
import be.valrilix.stib.activities.WaitingTimesActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class ScheduleTest extends ScreenTestCase {

	private WaitingTimesActivity openSchedule(int line, int direction, int halt) {
		WaitingTimesActivity activity = Robolectric.buildActivity(WaitingTimesActivity.class, WaitingTimesActivity.createIntent(app, line, direction, halt)).setup().get();
		// The tab is chosen by its visible label, and settling afterwards lets its fragment be
		// created before schedule looks for it.
		find(activity.findViewById(R.id.sliding_tabs), "Schedule").performClick();
		settle(activity);
		return activity;
	}

	/**
	 * Looks for the ScheduleFragment among the activity's fragments and fails the test with an
	 * AssertionError if there is none.
	 */
	private static ScheduleFragment schedule(WaitingTimesActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ScheduleFragment) {
				return (ScheduleFragment) fragment;
			}
		}
		throw new AssertionError("no timetable page");
	}

	@Test
	public void secondTabShowsTheTimetableByHourWithItsNotes() throws Exception {
		WaitingTimesActivity activity = openSchedule(71, 1, 1001);
		final View page = schedule(activity).getView();
		waitFor(() -> texts(page).contains("05 h"));
		List<String> texts = texts(page);
		// The text right after an hour label holds that hour's minutes.
		assertEquals("40  50", texts.get(texts.indexOf("05 h") + 1));
		assertEquals("00  10  20  30  40  50", texts.get(texts.indexOf("06 h") + 1));
		RecyclerView list = schedule(activity).getRecyclerView();
		// A RecyclerView only creates visible rows, so the test scrolls to the last item to reach
		// the late hours and the note.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		settle(activity);
		texts = texts(page);
		// The last departure, after midnight, refers to the note
		assertEquals("00  10  20  30a", texts.get(texts.indexOf("00 h") + 1));
		assertEquals("a - Dernier passage", texts.get(texts.size() - 1));
	}

	@Test
	public void noTimetableWhereTheLineEndsNorWithoutNetwork() throws Exception {
		// DELTA is the terminus of line 71 towards DELTA
		final View page = schedule(openSchedule(71, 1, 1004)).getView();
		// Stop 1004 is the terminus of this direction, so there are no departures to list.
		waitFor(() -> texts(page).contains("No schedule"));
		// With proxyTo(1) the next load fails, as the error text expected below shows.
		proxyTo(1);
		final View offline = schedule(openSchedule(71, 1, 1001)).getView();
		waitFor(() -> texts(offline).contains("The data could not be loaded"));
		// The error text is the page's only text, so no stale or partial timetable is shown.
		assertEquals(Arrays.asList("The data could not be loaded"), texts(offline));
	}
}
