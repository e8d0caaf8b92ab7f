/*
 * Tests the Lines tab of MainActivity in both display modes. In the list, a line's row opens a
 * dialog of its two directions with a link to the line's news. The grid, chosen through the
 * lines_display_mode preference, groups logos under one header per vehicle type. The last test
 * points the proxy at port 1, where no server of the test runs, to check the error snackbar and
 * the empty text.
 */
package be.valrilix.stib.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class LinesTest extends AppTestCase {

	/**
	 * Clicking the tab's text switches the pager; callers then wait for the loaded rows.
	 */
	private MainActivity openLinesTab() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		find(activity.getWindow().getDecorView(), "Lines").performClick();
		return activity;
	}

	@Test
	public void lineRowOpensItsDirectionsAndLineInfo() throws Exception {
		MainActivity activity = openLinesTab();
		View screen = activity.getWindow().getDecorView();
		waitFor(() -> findOrNull(screen, "DELTA\nDE BROUCKÈRE") != null);
		ListView list = (ListView) find(screen, "DELTA\nDE BROUCKÈRE").getParent();
		assertEquals(7, list.getCount());
		int position = 3;
		TextView row = (TextView) list.getChildAt(position);
		assertEquals("DELTA\nDE BROUCKÈRE", row.getText().toString());
		// The row's line logo is its start compound drawable, painted in the line's colour.
		LineLogoDrawable logo = (LineLogoDrawable) row.getCompoundDrawablesRelative()[0];
		assertEquals(0xFF1D71B8, logo.getPaint().getColor());

		// The position is also passed as the item id.
		list.performItemClick(row, position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bus 71", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		// The dialog lists the two directions; index 1, DE BROUCKÈRE, is the backward route.
		assertEquals(Arrays.asList("DELTA", "DE BROUCKÈRE"), texts(dialog.getListView()));
		dialog.findViewById(R.id.line_info).performClick();
		Intent news = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsListActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(71, ((Line) news.getParcelableExtra("news_list_line")).getNumber());

		// A second click on the row opens a new dialog, read as the latest one.
		list.performItemClick(row, position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
		Intent itinerary = shadowOf(activity).getNextStartedActivity();
		assertEquals(ItineraryActivity.class.getName(), itinerary.getComponent().getClassName());
		LineRoute route = itinerary.getParcelableExtra("destination");
		assertEquals(71, route.getLine().getNumber());
		assertEquals(Direction.Backward, route.getDirection());
	}

	/**
	 * A taller screen than the default, so all eleven grid items are laid out as children of the
	 * grid.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void gridGroupsLogosByVehicleType() throws Exception {
		// commit writes synchronously, so the mode is stored before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lines_display_mode", "grid").commit();
		MainActivity activity = openLinesTab();
		View screen = activity.getWindow().getDecorView();
		waitFor(() -> findOrNull(screen, "NOCTIS") != null);
		// The BUS header's parent is the RecyclerView that holds the whole grid.
		RecyclerView grid = (RecyclerView) find(screen, "BUS").getParent();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			// Headers are plain TextViews; line items are read through their logo's content
			// description.
			shown.add(item instanceof TextView ? ((TextView) item).getText().toString()
					: item.findViewById(R.id.line_logo).getContentDescription().toString());
		}
		// Each header is followed by its own lines: BUS, TRAM, METRO, then NOCTIS.
		assertEquals(Arrays.asList("BUS", "71", "95", "TRAM", "7", "81", "METRO", "1", "5", "NOCTIS", "N05"), shown);
		assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.line_logo)).getDrawable());
	}

	@Test
	public void linesLoadingErrorShowsTheSnackbar() throws Exception {
		proxyTo(1);
		MainActivity activity = openLinesTab();
		View screen = activity.getWindow().getDecorView();
		waitFor(() -> findOrNull(screen, "The lines could not be loaded") != null);
		// The list's empty text shows alongside the error.
		assertNotNull(findOrNull(screen, "No lines"));
	}
}
