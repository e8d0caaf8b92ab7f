/*
 * Checks the nearby-stops map: one marker per stop around a supplied location, the camera
 * position, marker icons that join line logos, and what a tap on an info window starts. openMap
 * supplies a location, builds MapNearbyActivity, receives the GoogleMap through getMapAsync and
 * waits until markers exist. marker finds a stop's marker by its HaltLines tag, icon reads the
 * bitmap behind a marker by reflection, and startedStop takes the RouteStop out of the intent a
 * click produced. Every test must call openMap first, since activity and map are null until then.
 */
package be.valrilix.stib.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import be.valrilix.stib.R;
import be.valrilix.stib.ScreenTestCase;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.RouteStop;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MapNearbyTest extends ScreenTestCase {

	private MapNearbyActivity activity;
	/**
	 * Set only by the getMapAsync callback, so it stays null until the map is ready.
	 */
	private GoogleMap map;

	private void openMap() throws Exception {
		supplyLocation(50.8503, 4.3527);
		activity = Robolectric.buildActivity(MapNearbyActivity.class).setup().get();
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content)).getMapAsync(googleMap -> map = googleMap);
		// Markers are added after the stops load, so both a ready map and a non-empty marker list
		// are needed before the tests read them.
		waitFor(() -> map != null && !map.getMarkers().isEmpty());
		settle(activity);
	}

	private Marker marker(int haltId) {
		for (Marker marker : map.getMarkers()) {
			// Every marker's tag is expected to be a HaltLines; another tag type would throw
			// ClassCastException here.
			if (((HaltLines) marker.getTag()).getHalt().getId() == haltId) {
				return marker;
			}
		}
		// Failing as an assertion reports the missing halt id, instead of a null dereference
		// further on.
		throw new AssertionError("no marker for " + haltId);
	}

	/** The image that the map stand-in keeps for a marker's icon. */
	private static Bitmap icon(Marker marker) throws Exception {
		// The descriptor sits in a private field with no getter, so reflection opens it; renaming
		// either field makes these lookups throw NoSuchFieldException.
		Field icon = Marker.class.getDeclaredField("icon");
		icon.setAccessible(true);
		Object descriptor = icon.get(marker);
		Field bitmap = descriptor.getClass().getDeclaredField("bitmap");
		bitmap.setAccessible(true);
		return (Bitmap) bitmap.get(descriptor);
	}

	private RouteStop startedStop() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WaitingTimesActivity.class.getName(), started.getComponent().getClassName());
		// The chosen line and stop travel as a Parcelable extra under destination_halt.
		return started.getParcelableExtra("destination_halt");
	}

	@Test
	public void oneMarkerPerNearbyStopAndTheCameraOnTheLocation() throws Exception {
		openMap();
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		// GARE CENTRALE appears twice because two halts share that name; the list keeps the order
		// in which markers were added.
		assertEquals(Arrays.asList("DE BROUCKÈRE", "BOURSE", "GARE CENTRALE", "GARE CENTRALE", "PARC"), titles);
		CameraUpdate camera = map.getCameraUpdate();
		assertEquals(50.8503, camera.getTarget().latitude, 1e-6);
		assertEquals(4.3527, camera.getTarget().longitude, 1e-6);
		// A zero delta: the zoom must be exactly 16.5.
		assertEquals(16.5f, camera.getZoom(), 0f);
		// BOURSE serves two lines: their logos side by side, one row of two columns
		Bitmap logos = icon(marker(1002));
		// Only the ratio is checked, so the assertion holds at any screen density.
		assertEquals(2 * logos.getHeight(), logos.getWidth());
	}

	@Test
	public void infoWindowClickOpensTheLineOrAChooserOfTheLines() throws Exception {
		openMap();
		// GARE CENTRALE 1016 serves line 95 alone
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker(1016));
		// A stop served by a single line needs no choice: the click starts the waiting times at
		// once.
		RouteStop stop = startedStop();
		assertEquals(95, stop.getRoute().getLine().getNumber());
		assertEquals(1016, stop.getHalt().getId());
		// BOURSE serves lines 95 and N05
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker(1002));
		// The chooser is a DialogFragment, committed on the main looper; idling it lets the
		// fragment attach before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("halt_selection")).getDialog();
		// The dialog's texts in order: the halt name as title, then one row per destination.
		assertEquals(Arrays.asList("BOURSE", "FLAGEY", "MONTGOMERY"), texts(dialog.getWindow().getDecorView()));
		ListView lines = dialog.getListView();
		View row = find(lines, "MONTGOMERY");
		int position = lines.getPositionForView(row);
		// performItemClick needs the row view, its position and its id, all taken from the list,
		// so the test does not depend on row order.
		lines.performItemClick(row, position, lines.getItemIdAtPosition(position));
		stop = startedStop();
		assertEquals(205, stop.getRoute().getLine().getNumber());
		assertEquals(1002, stop.getHalt().getId());
	}
}
