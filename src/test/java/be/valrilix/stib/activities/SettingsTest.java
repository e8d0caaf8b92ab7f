/*
 * Changes settings through the preference list and checks the main screen after coming back to it.
 * openSettings builds MainActivity, follows its settings intent into SettingsActivity, and stops
 * the main screen behind it. choose picks an entry in a list preference's dialog, click toggles a
 * row, and comeBack restarts and resumes that same main controller, as when the user returns. Each
 * test must call openSettings first, since main is null until then.
 */
package be.valrilix.stib.activities;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.fragments.LinesFragment;
import be.valrilix.stib.fragments.LinesGridFragment;
import be.valrilix.stib.util.ThemeUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

	/**
	 * Kept as a controller so the same main activity can be stopped and later restarted.
	 */
	private ActivityController<MainActivity> main;

	/** Opens the settings from the drawer, leaving the main screen stopped behind them. */
	private SettingsActivity openSettings() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		chooseInDrawer(main.get(), "Settings");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// Pausing then stopping puts the main screen behind the settings, so the later restart
		// goes through its return path.
		main.pause().stop();
		return settings;
	}

	private static void click(SettingsActivity settings, int row) {
		ListView list = settings.getListView();
		// The row index serves as position and id, and the row view is taken from the list's
		// laid-out children.
		list.performItemClick(list.getChildAt(row), row, row);
		// Idling lets the click's dialog or change be handled before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(SettingsActivity settings, int row, int entry) {
		click(settings, row);
		// A list preference shows its choices in an AlertDialog; the latest one is the dialog that
		// click has just opened.
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		entries.performItemClick(entries.getChildAt(entry), entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves the settings and brings the main screen back. */
	private void comeBack(SettingsActivity settings) {
		settings.onBackPressed();
		// Restart then resume, the order the lifecycle needs, brings the stopped main screen back,
		// where the new settings are expected to show.
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void darkThemeWhenTheScreensComeBack() throws Exception {
		SettingsActivity settings = openSettings();
		ListView list = settings.getListView();
		assertEquals("Theme", text(list.getChildAt(0), android.R.id.title));
		assertEquals("Lines display", text(list.getChildAt(1), android.R.id.title));
		assertEquals("Bookmarks first", text(list.getChildAt(2), android.R.id.title));
		assertTrue(ThemeUtils.isLightTheme(main.get()));
		// Row 0 is Theme; entry 1 is the dark theme, as the assertion after coming back shows.
		choose(settings, 0, 1);
		comeBack(settings);
		assertFalse(ThemeUtils.isLightTheme(main.get()));
	}

	@Test
	public void gridLinesAndBookmarksFirst() throws Exception {
		SettingsActivity settings = openSettings();
		// Row 1, Lines display, entry 1 picks the grid; clicking row 2 toggles Bookmarks first.
		choose(settings, 1, 1);
		click(settings, 2);
		comeBack(settings);
		// With Bookmarks first on, the Bookmarks tab moves ahead of Lines and Nearby.
		assertEquals(Arrays.asList("Bookmarks", "Lines", "Nearby"), texts(main.get().findViewById(R.id.sliding_tabs)));
		Fragment halts = main.get().getSupportFragmentManager().findFragmentById(R.id.content);
		Fragment lines = null;
		for (Fragment fragment : halts.getChildFragmentManager().getFragments()) {
			// Keeps the last LinesFragment among the tab fragments; null here would make the next
			// line throw.
			lines = fragment instanceof LinesFragment ? fragment : lines;
		}
		assertTrue(lines.getChildFragmentManager().findFragmentById(R.id.content) instanceof LinesGridFragment);
	}
}
