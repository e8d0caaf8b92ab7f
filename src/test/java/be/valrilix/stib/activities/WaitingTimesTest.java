/*
 * Checks the waiting-times screen opened three ways: from a RouteStop extra, from a stop link that
 * the manifest sends to WaitingTimesActivity, and from malformed links it must refuse. The clock
 * is pinned before each test, so the minutes shown match the times served. openLink first resolves
 * the link through the package manager, so a link the manifest does not claim fails before any
 * activity is built.
 */
package be.valrilix.stib.activities;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class WaitingTimesTest extends AppTestCase {

	@Before
	public void pinTheClock() {
		// A Tuesday at 10:05
		pinClock(10, 5);
	}

	private WaitingTimesActivity open(Intent intent) {
		return Robolectric.buildActivity(WaitingTimesActivity.class, intent).setup().get();
	}

	/** Opens the link as the system does: with the activity that its manifest entry resolves. */
	private WaitingTimesActivity openLink(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(WaitingTimesActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return open(intent);
	}

	@Test
	@Config(qualifiers = "h1400dp")
	public void realtimeTabGroupsTheCurrentLineFirst() throws Exception {
		// GARE CENTRALE, as a row of the itinerary of line 95 to FLAGEY hands it on
		LineRoute route = DataRepository.loadLinesById(app, false).get(95).getRoute(Direction.Forward);
		// Index 1 is the second stop of that itinerary, wrapped with its route into a RouteStop.
		RouteStop stop = new RouteStop(route, DataRepository.loadItinerary(app, route).getItems().get(1).getStop());
		WaitingTimesActivity activity = open(new Intent(app, WaitingTimesActivity.class).putExtra("destination_halt", stop));
		View screen = activity.getWindow().getDecorView();
		// Rows load in the background; the 'Other lines' header appears once they are bound.
		waitFor(() -> findOrNull(screen, "Other lines") != null);
		// The header is a direct child of the list, so its parent is the RecyclerView.
		RecyclerView list = (RecyclerView) find(screen, "Other lines").getParent();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Header rows are plain TextViews; time rows give the terminus's content description
			// followed by the minutes.
			rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
					: row.findViewById(R.id.terminus_name).getContentDescription() + " " + ((TextView) row.findViewById(R.id.time)).getText());
		}
		assertEquals(Arrays.asList("", "95 FLAGEY 7", "95 FLAGEY 22", "Other lines",
				"5 DE BROUCKÈRE ↓↓", "71 DE BROUCKÈRE 1", "5 DELTA 2", "1 MONTGOMERY 3", "1 DE BROUCKÈRE 5", "5 DE BROUCKÈRE 6",
				"71 DELTA 7", "5 DELTA 8", "1 MONTGOMERY 9", "1 DE BROUCKÈRE 11", "71 DE BROUCKÈRE 11", "71 DELTA 17"), rows);
	}

	@Test
	public void stopLinkOpensItsWaitingTimes() throws Exception {
		WaitingTimesActivity activity = openLink("http://m.stib.be/stop.php?line=71&stop=1003&iti=1");
		View screen = activity.getWindow().getDecorView();
		// The stop's name appears only once the waiting times arrive.
		waitFor(() -> findOrNull(screen, "Stop GARE CENTRALE") != null);
		assertNotNull(findOrNull(screen, "71  DELTA"));
		// The link holds only numbers: the stop's name comes with the waiting times
		RecyclerView list = (RecyclerView) find(screen, "17").getParent().getParent();
		assertEquals(Arrays.asList("DE BROUCKÈRE", "1", "DELTA", "7", "DE BROUCKÈRE", "11", "DELTA", "17"), texts(list));
	}

	@Test
	public void stopLinkWithoutNumericParametersShowsTheError() {
		// The first link has no iti, the second a non-numeric stop; both must be refused.
		for (String link : Arrays.asList("http://m.stib.be/stop.php?line=71&stop=1003", "http://m.stib.be/stop.php?line=71&stop=gare&iti=1")) {
			WaitingTimesActivity activity = openLink(link);
			assertNotNull(findOrNull(activity.getWindow().getDecorView(), "This link could not be opened"));
			// No page is created, so the pager's adapter is empty.
			assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
		}
	}
}
