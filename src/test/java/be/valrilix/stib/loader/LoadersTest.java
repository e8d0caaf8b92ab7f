/*
 * Tests the loaders on their own, except the nearby stops loader, which goes through a
 * LoaderManager. start registers a listener that appends each delivery to results, so tests count
 * deliveries and compare instances. Loads finish off the main thread while the main looper's clock
 * is moved by hand, so tests poll with waitFor and sleep briefly before checking that nothing
 * arrived. The tests cover the line data reloading at expiry, an expired cache shown and then
 * reloaded or an error broadcast, nearby stops reloading only after a move, waiting times retrying
 * and refreshing, and the location loader's states.
 */
package be.valrilix.stib.loader;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.LocationState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadersTest extends AppTestCase {

	/**
	 * Holds every delivery in order, including null for a failed load; tests that start another
	 * loader clear it first.
	 */
	private final List<Object> results = new ArrayList<>();

	private <T extends Loader<?>> T start(T loader) {
		loader.registerListener(0, (l, data) -> results.add(data));
		loader.startLoading();
		return loader;
	}

	private Object last() {
		// Throws if nothing has been delivered yet, so callers wait for a result first.
		return results.get(results.size() - 1);
	}

	/** Moves the line data's expiry, as the wall clock that it is measured on can't be moved here. */
	private static void expireLinesAt(long time) throws Exception {
		// The field is static, so setLong with a null target writes it directly; the lookup is by
		// name, so renaming the field breaks these tests.
		Field field = DataRepository.class.getDeclaredField("lineDataExpiration");
		field.setAccessible(true);
		field.setLong(null, time);
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void linesReloadWhenTheirDataExpires() throws Exception {
		LinesLoader loader = start(new LinesLoader(app));
		waitFor(() -> results.size() == 1);
		// The first delivery holds the 7 lines of the served data.
		assertEquals(7, ((List<?>) results.get(0)).size());
		assertTrue(loader.isRefreshPending());
		// Expiry is on the real wall clock, so the delay is computed from System.currentTimeMillis
		// and is more than an hour.
		long delay = DataRepository.getLineDataExpiration() - System.currentTimeMillis();
		assertTrue(delay > 3600 * 1000L);
		// Moves the looper's clock to one minute before expiry; the sleep and idle give any
		// background reload time to deliver, and a single result shows that no reload ran early.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 60000));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		// With the expiry moved to now, two more minutes of looper time let the planned check find
		// the data expired and reload it.
		expireLinesAt(System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitFor(() -> results.size() == 2);
		// The reload delivers a new list, pushes the expiry into the future and plans the next
		// refresh.
		assertNotSame(results.get(0), results.get(1));
		assertTrue(DataRepository.getLineDataExpiration() > System.currentTimeMillis());
		assertTrue(loader.isRefreshPending());
	}

	@Test
	public void expiredLinesShownAtOnceThenReloadedOrErrorBroadcast() throws Exception {
		// Fills the cache first, so an expired copy exists when the loader starts.
		List<LineDetails> cached = DataRepository.loadLines(app, false);
		expireLinesAt(System.currentTimeMillis() - 1);
		LinesLoader loader = start(new LinesLoader(app));
		// The expired copy is delivered at once, within startLoading, and no refresh is planned
		// while the reload runs.
		assertSame(cached, results.get(0));
		assertFalse(loader.isRefreshPending());
		waitFor(() -> results.size() == 2);
		assertNotSame(cached, results.get(1));
		assertTrue(loader.isRefreshPending());
		// Stops the first loader so that it cannot deliver into the next part.
		loader.reset();

		// Out of reach: nothing is delivered, the error is broadcast and no refresh is planned
		results.clear();
		final List<Intent> errors = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, new IntentFilter("be.valrilix.stib.loaders.LinesLoader.LINES_LOADING_ERROR"));
		// Clearing the cache leaves nothing to show, and proxyTo(1) makes the fetch fail.
		DataRepository.clearCache(app);
		proxyTo(1);
		loader = start(new LinesLoader(app));
		waitFor(() -> errors.size() == 1);
		// Lets any late delivery reach results before checking that it stayed empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
		assertFalse(loader.isRefreshPending());
	}

	@Test
	public void nearbyStopsReloadAfterAMoveOf20Metres() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LoaderManager manager = activity.getSupportLoaderManager();
		LoaderManager.LoaderCallbacks<List<HaltLines>> callbacks = new LoaderManager.LoaderCallbacks<List<HaltLines>>() {
			@Override
			public Loader<List<HaltLines>> onCreateLoader(int id, Bundle args) {
				return NearbyStopsLoader.fromBundle(app, args);
			}

			@Override
			public void onLoadFinished(Loader<List<HaltLines>> loader, List<HaltLines> data) {
				results.add(data);
			}

			@Override
			public void onLoaderReset(Loader<List<HaltLines>> loader) {
			}
		};
		// A failed load is replaced even at the same place
		proxyTo(1);
		// The failed load delivers null; restarting at the same spot below must still load again.
		NearbyStopsLoader.restartLoader(manager, 1, callbacks, location(50.8503, 4.3527));
		waitFor(() -> results.size() == 1);
		assertNull(last());
		proxyTo(server.getPort());
		NearbyStopsLoader.restartLoader(manager, 1, callbacks, location(50.8503, 4.3527));
		waitFor(() -> last() != null);
		// The loader is kept so later restarts can be compared by identity.
		NearbyStopsLoader first = (NearbyStopsLoader) manager.<List<HaltLines>>getLoader(1);
		assertEquals("DE BROUCKÈRE", ((HaltLines) ((List<?>) last()).get(0)).getHalt().getName());

		// 15 m north: the same loader and stops
		NearbyStopsLoader.restartLoader(manager, 1, callbacks, location(50.850435, 4.3527));
		// A latitude change of 0.000135 degrees is about 15 m (one degree is roughly 111 km);
		// after idling the same loader must remain.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(first, manager.getLoader(1));

		// 25 m north: a new load there
		int count = results.size();
		// A change of 0.000225 degrees, about 25 m, replaces the loader right away.
		NearbyStopsLoader.restartLoader(manager, 1, callbacks, location(50.850525, 4.3527));
		NearbyStopsLoader moved = (NearbyStopsLoader) manager.<List<HaltLines>>getLoader(1);
		assertNotSame(first, moved);
		// The new loader carries the new latitude exactly.
		assertEquals(50.850525, moved.getLatitude(), 0);
		// count was taken before the restart, so only a new non-null delivery ends the wait.
		waitFor(() -> results.size() > count && last() != null);
	}

	@Test
	public void waitingTimesRetriedAfterAFailureAndRefreshedEvery15Seconds() throws Exception {
		proxyTo(1);
		start(new WaitingTimesLoader(app, 71, 1, 1003));
		waitFor(() -> results.size() == 1);
		assertNull(last());
		proxyTo(server.getPort());
		// After the failure, 15 seconds of looper time bring a retry that now succeeds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitFor(() -> last() != null);
		final Object first = last();
		// At 14 seconds after the success nothing new has arrived; the sleep and idle give a
		// reload the chance to show up if it ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(first, last());
		// One more second reaches 15 seconds, and the refresh delivers a new result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> last() != first && last() != null);
	}

	@Test
	public void locationLoaderUsesTheLocationManagerWithoutPlayServices() throws Exception {
		// The factory returns the LocationManager-based loader in this setup, which has no Play
		// Services.
		Loader<LocationState> loader = LocationLoaderFactory.createLocationLoader(app, 200, 60000);
		assertTrue(loader instanceof LocationManagerLoader);

		// Not allowed
		start(loader);
		// No permission has been granted yet, so the state is failed.
		assertTrue(((LocationState) last()).isFailed());
		loader.reset();

		// Allowed but off
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLocationEnabled(false);
		loader = start(LocationLoaderFactory.createLocationLoader(app, 200, 60000, true));
		shadowOf(Looper.getMainLooper()).idle();
		LocationState off = (LocationState) last();
		assertFalse(off.isFailed());
		// With location off, the state is neither failed nor carries a location or an intent.
		assertFalse(off.hasLocation());
		assertFalse(off.hasIntent());

		// Turned on: the next attempt, maxAge later, delivers the device location
		shadowOf(manager).setLocationEnabled(true);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A minute of looper time, matching the 60000 argument, brings the next attempt after
		// location is turned on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Location device = supplyLocation(50.8455, 4.3571);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(device.getLatitude(), ((LocationState) last()).getLocation().getLatitude(), 0);
		loader.reset();

		// A recent known location is delivered at once
		results.clear();
		start(LocationLoaderFactory.createLocationLoader(app, 200, 60000));
		// A new loader gets the location just supplied straight from startLoading, with no idling.
		assertEquals(device.getLongitude(), ((LocationState) last()).getLocation().getLongitude(), 0);
	}
}
