package be.valrilix.stib.activities;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.fragments.LinesFragment;
import be.valrilix.stib.fragments.LinesGridFragment;
import be.valrilix.stib.util.ThemeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

	private ActivityController<MainActivity> main;

	/** Opens the settings from the drawer, leaving the main screen stopped behind them. */
	private SettingsActivity openSettings() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainMenu.tap(main.get(), main.get().findViewById(R.id.settings));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		main.pause().stop();
		return settings;
	}

	private static void click(SettingsActivity settings, int row) {
		ListView list = settings.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(SettingsActivity settings, int row, int entry) {
		click(settings, row);
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		entries.performItemClick(entries.getChildAt(entry), entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves the settings and brings the main screen back. */
	private void comeBack(SettingsActivity settings) {
		settings.onBackPressed();
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String tabs() {
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.sliding_tabs)).getChildAt(0);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			titles.append(((TextView) strip.getChildAt(i)).getText()).append(' ');
		}
		return titles.toString().trim();
	}

	@Test
	public void darkThemeWhenTheScreensComeBack() throws Exception {
		SettingsActivity settings = openSettings();
		ListView list = settings.getListView();
		assertEquals("Theme", ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
		assertEquals("Lines display", ((TextView) list.getChildAt(1).findViewById(android.R.id.title)).getText().toString());
		assertEquals("Bookmarks first", ((TextView) list.getChildAt(2).findViewById(android.R.id.title)).getText().toString());
		assertTrue(ThemeUtils.isLightTheme(main.get()));
		choose(settings, 0, 1);
		comeBack(settings);
		assertFalse(ThemeUtils.isLightTheme(main.get()));
	}

	@Test
	public void gridLinesAndBookmarksFirst() throws Exception {
		SettingsActivity settings = openSettings();
		choose(settings, 1, 1);
		click(settings, 2);
		comeBack(settings);
		assertEquals("Bookmarks Lines Nearby", tabs());
		Fragment halts = main.get().getSupportFragmentManager().findFragmentById(R.id.content);
		Fragment lines = null;
		for (Fragment fragment : halts.getChildFragmentManager().getFragments()) {
			lines = fragment instanceof LinesFragment ? fragment : lines;
		}
		assertTrue(lines.getChildFragmentManager().findFragmentById(R.id.content) instanceof LinesGridFragment);
	}
}
