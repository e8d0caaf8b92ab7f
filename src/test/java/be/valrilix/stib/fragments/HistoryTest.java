/*
 * Checks that opened waiting-times screens are recorded and shown in two places: the history
 * section of the main screen, reached through the history shortcut action, and the recent stops
 * drawer inside a waiting-times screen. visit settles the screen twice after opening it so that
 * the visit is long enough to count.
 */
package be.valrilix.stib.fragments;

import android.content.Intent;
import android.view.View;

import be.valrilix.stib.R;
import be.valrilix.stib.ScreenTestCase;
import be.valrilix.stib.activities.MainActivity;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.model.RouteStop;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends ScreenTestCase {

	/** Opens the waiting times and stays on them for two seconds. */
	private WaitingTimesActivity visit(int line, int direction, int halt) throws Exception {
		WaitingTimesActivity activity = openWaitingTimes(line, direction, halt);
		settle(activity);
		settle(activity);
		return activity;
	}

	@Test
	public void historySectionListsTheOpenedStopsNewestFirstWithTheirTime() throws Exception {
		visit(71, 1, 1001);
		visit(95, 1, 1002);
		// The shortcut action makes the main screen open on its history section.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent("be.valrilix.stib.intent.action.SHORTCUT_HISTORY")).setup().get();
		final View content = activity.findViewById(R.id.content);
		// Two visits give four texts, each entry being its name line followed by its time.
		waitFor(() -> texts(content).size() == 4);
		List<String> texts = texts(content);
		assertEquals(Arrays.asList("FLAGEY\nBOURSE", "DELTA\nDE BROUCKÈRE"), Arrays.asList(texts.get(0), texts.get(2)));
		// The time is matched only by its shape (day, month word, year, hh:mm:ss); the text itself
		// serves as the failure message.
		assertTrue(texts.get(1), texts.get(1).matches("\\d{1,2} \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void drawerListsTheOtherRecentStopsAndOpensThePickedOne() throws Exception {
		visit(71, 1, 1001);
		WaitingTimesActivity activity = visit(95, 1, 1002);
		choose(activity, R.id.recent_halts);
		settle(activity);
		View drawer = activity.findViewById(R.id.history_content);
		assertEquals(Arrays.asList("Recent stops", "DELTA\nDE BROUCKÈRE"), texts(drawer));
		// The click goes to the row that holds the text, not to the text view itself.
		row(find(drawer, "DELTA\nDE BROUCKÈRE")).performClick();
		settle(activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		RouteStop stop = started.getParcelableExtra("destination_halt");
		assertEquals(WaitingTimesActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(71, stop.getRoute().getLine().getNumber());
		assertEquals(1001, stop.getHalt().getId());
		assertTrue(activity.isFinishing());
	}
}
