package be.valrilix.stib.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.bookmark.StibDatabaseHelper;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DashClockTest extends AppTestCase {

	/**
	 * A CopyOnWriteArrayList, so that waitFor can read it from the test thread while the host
	 * callback appends.
	 */
	private final List<ExtensionData> published = new CopyOnWriteArrayList<>();

	/** DashClock's part: it binds the extension, attaches its host and asks for an update. */
	private ExtensionData update() throws Exception {
		// Cleared first so that waitFor and the returned value see only this update's data, not
		// data from an earlier call in the same test.
		published.clear();
		// Binds a fresh service instance on each call, then wraps the returned binder the way a
		// remote client would.
		IExtension extension = IExtension.Stub.asInterface(Robolectric.setupService(StibDashClockExtension.class).onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
		extension.onInitialize(new IExtensionHost.Stub() {
			@Override
			public void publishUpdate(ExtensionData data) {
				// Copied as through the real binder
				Parcel parcel = Parcel.obtain();
				data.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				// Rebuilt from the parcel, so the assertions only see fields that survive
				// ExtensionData's parcelling.
				published.add(ExtensionData.CREATOR.createFromParcel(parcel));
			}

			@Override
			public void addWatchContentUris(String[] contentUris) {
			}

			@Override
			public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
			}

			@Override
			public void removeAllWatchContentUris() {
			}
		}, true);
		extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
		// The extension publishes a placeholder status before the waiting times. The wait ends on
		// the first later data, and a null status on hidden data also ends it.
		waitFor(() -> !published.isEmpty() && !"\u2026".equals(published.get(published.size() - 1).status()));
		return published.get(published.size() - 1);
	}

	private void view(int stopIndex) throws Exception {
		LineRoute route = DataRepository.loadLinesById(app, false).get(71).getRoute(Direction.Forward);
		LocalDatabase.getInstance().addToHistory(new RouteStop(route, DataRepository.loadItinerary(app, route).getItems().get(stopIndex).getStop()));
	}

	@Test
	public void publishesTheWaitingTimesOfTheStopJustViewedNearby() throws Exception {
		pinClock(10, 0);
		view(1);
		supplyLocation(50.8456, 4.3568);
		ExtensionData data = update();
		// The placeholder was the first publication, before the final data checked below.
		assertEquals("\u2026", published.get(0).status());
		assertTrue(data.visible());
		assertEquals("2'", data.status());
		assertEquals("GARE CENTRALE", data.expandedTitle());
		assertEquals("DELTA - 2'\nDE BROUCKÈRE - 6'\nDELTA - 12'\nDE BROUCKÈRE - 16'", data.expandedBody().trim());
		assertEquals(Uri.parse("http://m.stib.be/stop.php?line=71&stop=1003&iti=1"), data.clickIntent().getData());
		Bitmap icon = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(data.iconUri()));
		// The icon is read back through the content resolver and must be as wide as the
		// dashclock_icon_size dimension.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dashclock_icon_size), icon.getWidth());
	}

	@Test
	public void hidesWithoutARecentStopNearby() throws Exception {
		supplyLocation(50.8456, 4.3568);
		// No history yet, so the extension stays hidden.
		assertFalse(update().visible());
		view(4);
		// Item 4 is not near the supplied location, so a recent view of it still hides the
		// extension.
		assertFalse(update().visible());
		view(1);
		// Ages every history entry by 1900000 in the timestamp's unit, enough that the nearby stop
		// no longer counts as recent.
		new StibDatabaseHelper(app).getWritableDatabase().execSQL("UPDATE history SET timestamp = timestamp - 1900000");
		assertFalse(update().visible());
	}
}
