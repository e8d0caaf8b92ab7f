package be.valrilix.stib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.util.HttpCache;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiStubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in of the web API runs on a free port and the JVM's proxy settings
 * point the app's http URLs at it; the app's process-wide singletons start afresh for each test,
 * as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static ApiStubServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = ApiStubServer.start(0);
		}
		app = RuntimeEnvironment.getApplication();
		setField(LocalDatabase.class, null, "instance", null);
		LocalDatabase.initialize(app);
		proxyTo(server.getPort());
		DataRepository.clearCache(app);
		DataRepository.setLineOrder(false);
	}

	/** Sends the app's requests to the given local port, on new connections. */
	protected static void proxyTo(int port) throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		setField(Class.forName("be.valrilix.stib.util.SingletonHolder"), field(HttpCache.class, "holder").get(null), "instance", null);
	}

	/** The device's location, through the LocationManager with its permission granted. */
	protected Location supplyLocation(double latitude, double longitude) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLocationEnabled(true);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
		return location;
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
		field(type, name).set(target, value);
	}

	/** Runs the main looper, its clock going as the real one, until the condition holds, while background loads go on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
