package be.valrilix.stib.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.activities.ItineraryActivity;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.util.ItineraryPrefs;

import com.google.android.gms.location.Geofence;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProximityAlertTest extends AppTestCase {

	private LineRoute route;
	/**
	 * The stops of the route in itinerary order, filled before each test method.
	 */
	private final List<Halt> stops = new ArrayList<>();

	@Before
	public void loadItinerary() throws Exception {
		route = DataRepository.loadLinesById(app, false).get(71).getRoute(Direction.Forward);
		DataRepository.loadItinerary(app, route).getItems().forEach(link -> stops.add(link.getStop()));
		supplyLocation(50.8503, 4.3527);
	}

	@After
	public void clearAlert() {
		// Saving null clears the alert, which is the state that later tests take as their starting
		// point.
		ItineraryPrefs.saveItinerary(app, null, 0f);
	}

	/** The system's part: it runs the intent service with the intent that it was sent. */
	private static void runIntentService(Intent intent) {
		// Creates the service and delivers the intent with start id 1. The intent service may do
		// its work after this returns, so the tests wait for its effects instead of asserting at
		// once.
		Robolectric.buildService(ItineraryGeofenceIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void savedAlertIsReadBackFromThePreferences() throws Exception {
		RouteStop alert = new RouteStop(route, stops.get(1));
		ItineraryPrefs.saveItinerary(app, alert, 120f);
		// As in a new process
		Field loaded = ItineraryPrefs.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		// Resets the private static flag so that getItinerary rereads the stored preferences
		// rather than returning what saveItinerary kept in memory.
		loaded.set(null, false);
		RouteStop read = ItineraryPrefs.getItinerary(app);
		assertEquals(alert, read);
		assertEquals(route.getLine().getKind(), read.getRoute().getLine().getKind());
		assertEquals(route.getLine().getForegroundColor(), read.getRoute().getLine().getForegroundColor());
		assertEquals(route.getLine().getBackgroundColor(), read.getRoute().getLine().getBackgroundColor());
		assertEquals("DELTA", read.getRoute().getName());
		assertEquals("GARE CENTRALE", read.getHalt().getName());
		// A delta of 0 means the coordinates must round-trip exactly.
		assertEquals(stops.get(1).getLatitude(), read.getHalt().getLatitude(), 0);
		assertEquals(stops.get(1).getLongitude(), read.getHalt().getLongitude(), 0);
		assertEquals(120f, ItineraryPrefs.getRadius(app), 0);
		assertTrue(ItineraryPrefs.isLocationPollingEnabled(app));
	}

	@Test
	public void startWithoutPlayServicesReportsTheFailureWithARetry() throws Exception {
		// Broadcasts can be added while the test thread polls, hence a copy-on-write list.
		final List<Intent> results = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter(ItineraryGeofenceIntentService.BROADCAST_ACTION_START_RESULT));
		// The destination is stops[2] and the starting halt is stops[1].
		Intent start = ItineraryGeofenceIntentService.createStartIntent(app, new RouteStop(route, stops.get(2)), stops.get(1));
		runIntentService(start);
		waitFor(() -> !results.isEmpty());
		// The default of true makes a missing extra fail the assertion. Without Play services, the
		// start reports false.
		assertFalse(results.get(0).getBooleanExtra(ItineraryGeofenceIntentService.EXTRA_RESULT, true));
		Intent retry = results.get(0).getParcelableExtra(ItineraryGeofenceIntentService.EXTRA_RETRY_INTENT);
		// filterEquals compares action, data, type, class and categories but not extras, so the
		// destination extra is checked separately on the next line.
		assertTrue(start.filterEquals(retry));
		assertEquals(new RouteStop(route, stops.get(2)), retry.getParcelableExtra("DESTINATION_HALT"));
		// A failed start leaves no saved alert and starts no monitor service.
		assertNull(ItineraryPrefs.getItinerary(app));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void ongoingNotificationShowsTheAlertAndItsDeleteActionStopsIt() throws Exception {
		// The alert is on stops[1], whose name the notification text below must show.
		ItineraryPrefs.saveItinerary(app, new RouteStop(route, stops.get(1)), 120f);
		// The monitor reads the saved alert when it is started.
		ServiceController<ItineraryGeofenceMonitorService> monitor = Robolectric.buildService(ItineraryGeofenceMonitorService.class, ItineraryGeofenceMonitorService.createStartIntent(app)).create().startCommand(0, 1);
		Notification ongoing = shadowOf(monitor.get()).getLastForegroundNotification();
		assertEquals("Proximity alert on", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Alert before GARE CENTRALE", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Cancel the proximity alert", ongoing.actions[0].title.toString());

		// The delete action starts the intent service. Robolectric only records that start, so the
		// next line takes it and runs it.
		ongoing.actions[0].actionIntent.send();
		runIntentService(shadowOf(app).getNextStartedService());
		waitFor(() -> ItineraryPrefs.getItinerary(app) == null);
		// Ending the alert also stops the monitor service.
		assertEquals(ItineraryGeofenceMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Tears the monitor down so that it does not outlive this test.
		monitor.destroy();
	}

	@Test
	public void enteringTheStopPostsTheAlertThatOpensItsItinerary() throws Exception {
		ItineraryPrefs.saveItinerary(app, new RouteStop(route, stops.get(1)), 120f);
		// Play services' part: the geofence transition, with the extras that GeofencingEvent.fromIntent reads
		Intent entry = new Intent(app, ItineraryGeofenceIntentService.class).setAction("be.valrilix.stib.action.GEOFENCE_UPDATE")
				.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
		// Runs the entry as Play services would deliver it, while the alert is saved.
		runIntentService(entry);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// The arrival notification uses id 1.
		waitFor(() -> shadowOf(notifications).getNotification(1) != null);
		Notification alert = shadowOf(notifications).getNotification(1);
		assertEquals("You are arriving at GARE CENTRALE", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		alert.contentIntent.send();
		Intent itinerary = shadowOf(app).getNextStartedActivity();
		assertEquals(ItineraryActivity.class.getName(), itinerary.getComponent().getClassName());
		assertEquals(route, itinerary.getParcelableExtra("destination"));
		// The default of -1 makes a missing extra fail the assertion.
		assertEquals(stops.get(1).getId(), itinerary.getIntExtra("from_halt_id", -1));
		// The alert ends its geofence
		waitFor(() -> ItineraryPrefs.getItinerary(app) == null);

		// An entry that comes after a stop cleared the alert only ends the geofence again
		shadowOf(app).getNextStoppedService();
		// Cleared so that the check below only sees a notification posted by the second entry.
		notifications.cancelAll();
		runIntentService(entry);
		// With no saved alert, the service only stops monitoring again, which shows up as a
		// stopped service. It posts no new notification.
		waitFor(() -> shadowOf(app).getNextStoppedService() != null);
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
