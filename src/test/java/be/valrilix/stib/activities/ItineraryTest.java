package be.valrilix.stib.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.drawables.PresenceIndicatorDrawable;
import be.valrilix.stib.fragments.ItineraryMapFragment;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.services.ItineraryGeofenceIntentService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ItineraryTest extends AppTestCase {

	private static final List<String> STOPS = Arrays.asList("DE BROUCKÈRE", "GARE CENTRALE", "PORTE DE NAMUR", "FLAGEY", "DELTA");

	private ItineraryActivity activity;
	private RecyclerView list;

	@Before
	public void openLine71ToDelta() throws Exception {
		// A Tuesday at 10:05: the 10:00 bus of line 71 is at its third stop
		pinClock(10, 5);
		// These are the coordinates of DE BROUCKÈRE used elsewhere, so the device stands on the
		// first stop.
		supplyLocation(50.8503, 4.3527);
		Intent intent = new Intent(app, ItineraryActivity.class)
				.putExtra("destination", DataRepository.loadLinesById(app, false).get(71).getRoute(Direction.Forward));
		activity = Robolectric.buildActivity(ItineraryActivity.class, intent).setup().get();
		View screen = activity.getWindow().getDecorView();
		// DELTA is the last stop, so once it is shown the route's rows are bound.
		waitFor(() -> findOrNull(screen, "DELTA") != null);
		// A stop name's parent is its row, and the row's parent is the RecyclerView.
		list = (RecyclerView) find(screen, "DE BROUCKÈRE").getParent().getParent();
	}

	/**
	 * This relies on child index matching adapter position, which holds while all rows are laid
	 * out from the top of an unscrolled list.
	 */
	private TextView stop(int position) {
		return list.getChildAt(position).findViewById(R.id.stop_name);
	}

	@Test
	public void stopsInOrderWithPresenceAndNearbyStops() {
		assertEquals(STOPS, texts(list));
		for (int i = 0; i < STOPS.size(); i++) {
			// The presence indicator is each name's start drawable; only index 2, PORTE DE NAMUR,
			// has the vehicle at 10:05.
			assertEquals(i == 2, ((PresenceIndicatorDrawable) stop(i).getCompoundDrawablesRelative()[0]).isPresent());
			// Only DE BROUCKÈRE is within 300 m of the device
			assertEquals(i == 0 ? Typeface.BOLD : Typeface.NORMAL, stop(i).getTypeface().getStyle());
		}

		// Row 3 is FLAGEY; its click starts WaitingTimesActivity with the route stop, whose halt
		// id is 1012.
		list.getChildAt(3).performClick();
		Intent waitingTimes = shadowOf(activity).getNextStartedActivity();
		assertEquals(WaitingTimesActivity.class.getName(), waitingTimes.getComponent().getClassName());
		RouteStop stop = waitingTimes.getParcelableExtra("destination_halt");
		assertEquals(71, stop.getRoute().getLine().getNumber());
		assertEquals(1012, stop.getHalt().getId());
	}

	@Test
	public void mapTabDrawsTheRouteAndItsStops() {
		find(activity.getWindow().getDecorView(), "Map").performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final GoogleMap[] map = new GoogleMap[1];
		for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ItineraryMapFragment) {
				((ItineraryMapFragment) fragment).getMapAsync(googleMap -> map[0] = googleMap);
			}
		}
		// map[0] is read right after the loop, so the test relies on the callback having run
		// during getMapAsync.
		List<Polyline> polylines = map[0].getPolylines();
		assertEquals(1, polylines.size());
		assertEquals(0xFF1D71B8, polylines.get(0).getColor());
		// There is one point per stop, so the line passes through the five stops and nothing else.
		assertEquals(STOPS.size(), polylines.get(0).getPoints().size());
		List<String> markers = new ArrayList<>();
		for (Marker marker : map[0].getMarkers()) {
			markers.add(marker.getTitle());
		}
		// The marker titles are the stop names in route order.
		assertEquals(STOPS, markers);
	}

	@Test
	public void stopMenuOffersConnectionsAndDirectionsButNoProximityAlert() {
		list.getChildAt(1).findViewById(R.id.popupmenu_handle).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The popup is the newest window added to the window manager, so the last view holds its
		// items.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		List<String> items = texts(windows.get(windows.size() - 1));
		// Row 1 is GARE CENTRALE; its menu offers only these two items.
		assertEquals(Arrays.asList("Connections", "Directions"), items);
	}

	@Test
	public void alertStoppedByTheLocationSettingsIsResentOnceTheyAreFixed() throws Exception {
		RouteStop stop = routeStop(71, Direction.Forward, 1003, "GARE CENTRALE", 50.8456, 4.3568);
		// Play services' part: the start failed on settings that the user can fix
		PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent("com.google.android.gms.location.settings.CHECK_SETTINGS"), PendingIntent.FLAG_IMMUTABLE);
		// Reports a failed start over LocalBroadcastManager with the result false, the settings
		// resolution and the intent to retry with.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ItineraryGeofenceIntentService.BROADCAST_ACTION_START_RESULT)
				.putExtra(ItineraryGeofenceIntentService.EXTRA_RESULT, false)
				.putExtra(ItineraryGeofenceIntentService.EXTRA_RESOLUTION, resolution)
				.putExtra(ItineraryGeofenceIntentService.EXTRA_RETRY_INTENT, ItineraryGeofenceIntentService.createStartIntent(app, stop, null)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The activity answers by starting the resolution's IntentSender for a result.
		ShadowActivity.IntentSenderRequest settings = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(resolution.getIntentSender(), settings.intentSender);

		// RESULT_OK on that request code stands for settings that are now fixed, and the retry
		// intent is then started as a service.
		shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null);
		Intent retry = shadowOf(app).getNextStartedService();
		assertEquals(ItineraryGeofenceIntentService.class.getName(), retry.getComponent().getClassName());
		// The retry carries the same stop under the service's own extra key.
		assertEquals(stop, retry.getParcelableExtra("DESTINATION_HALT"));
	}

	@Test
	public void lineOutOfServiceShowsItsMessage() throws Exception {
		assertEquals(null, findOrNull(activity.getWindow().getDecorView(), "Pas de service en ce moment"));
		Intent intent = new Intent(app, ItineraryActivity.class)
				.putExtra("destination", DataRepository.loadLinesById(app, false).get(205).getRoute(Direction.Forward));
		View screen = Robolectric.buildActivity(ItineraryActivity.class, intent).setup().get().getWindow().getDecorView();
		waitFor(() -> findOrNull(screen, "Pas de service en ce moment") != null);
	}
}
