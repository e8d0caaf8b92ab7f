/*
 * Drives the main screen's navigation drawer under Robolectric and checks where each entry leads.
 * It covers the section rows with their labels and icons, and the fragment swap that waits for the
 * drawer to close. It also covers the settings screen and entries for other apps, which open the
 * installed app or else a store or web page. Each test starts from a MainActivity built and fully
 * set up by startActivity, and only reads its views, fragments and started intents.
 */
package be.valrilix.stib.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.fragments.HaltsFragment;
import be.valrilix.stib.fragments.HistoryFragment;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTestCase {

	/**
	 * Rebuilt before every test, so a test's clicks and drawer state do not carry into the next
	 * one.
	 */
	private MainActivity activity;

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void sectionShownOnceTheDrawerHasClosed() {
		// Sends the toolbar's home item to the activity, the test's way of opening the drawer so
		// its section rows can be read.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(activity);
		ViewGroup sections = activity.findViewById(R.id.sections);
		assertEquals(Arrays.asList("Stops", "Metro map", "Network info", "History"), texts(sections));
		// Expected icons in the same order as the four labels above, so index i pairs each row
		// with its icon.
		int[] icons = {R.drawable.ic_flag_grey600_24dp, R.drawable.ic_logo_metro_grey600_24dp, R.drawable.ic_info_grey600_24dp, R.drawable.ic_history_grey600_24dp};
		for (int i = 0; i < icons.length; i++) {
			TextView row = (TextView) sections.getChildAt(i);
			// Index 0 of getCompoundDrawablesRelative is the start drawable; the shadow reports
			// the resource it was created from, so the check does not depend on pixels.
			assertEquals(icons[i], shadowOf(row.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
		}

		find(sections, "History").performClick();
		// Right after the click the old HaltsFragment is still shown: the swap only happens once
		// the drawer has finished closing, which settle lets run.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HaltsFragment);
		settle(activity);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HistoryFragment);
		assertEquals("History", activity.getTitle());
		// A fresh history is empty, so the section shows its empty-state text.
		assertTrue(texts(activity.findViewById(R.id.content)).contains("No history yet"));
	}

	@Test
	public void settingsOpenSettingsActivity() {
		chooseInDrawer(activity, "Settings");
		// Only the started intent is checked; the settings activity itself is never built here.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void externalAppOrElseItsStoreOrWebSite() {
		ComponentName villo = new ComponentName("be.ibad.villobrussels", "be.ibad.villobrussels.MainActivity");
		// Registering the package with a launcher filter makes the app see the external app as
		// installed, so choosing it starts that activity directly.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(villo);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(villo, launcher);

		chooseInDrawer(activity, "Other apps", "Villo!");
		assertEquals(villo, shadowOf(activity).getNextStartedActivity().getComponent());

		// No package is registered for this entry, so the choice is expected to fall back to a
		// store link.
		chooseInDrawer(activity, "Other apps", "Collecto");
		assertEquals(Uri.parse("market://details?id=be.valrilix.collecto"), shadowOf(activity).getNextStartedActivity().getData());

		chooseInDrawer(activity, "Other apps", "Ticket inspection");
		// For this entry the expected intent carries a plain web address instead.
		assertEquals(Uri.parse("http://controlebxl.be/"), shadowOf(activity).getNextStartedActivity().getData());
	}
}
