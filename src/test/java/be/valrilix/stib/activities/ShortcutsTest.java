/*
 * Checks the launcher shortcuts: the ones declared in the xml that MainActivity's meta-data names,
 * each opening its own section, and the pinned shortcut the waiting-times screen creates for a
 * stop. The first test walks that xml with a pull parser. For each intent tag it builds
 * MainActivity from that intent and records its title plus the selected tab, if any.
 */
package be.valrilix.stib.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShortcutsTest extends AppTestCase {

	/**
	 * Namespace of the android: attributes, needed to read them from the shortcuts xml.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	@Test
	public void launcherShortcutsOpenTheirSection() throws Exception {
		// The launcher reads the shortcuts that MainActivity declares and starts their intents
		int shortcuts = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts");
		XmlResourceParser parser = app.getResources().getXml(shortcuts);
		List<String> shown = new ArrayList<>();
		// Walks every event up to END_DOCUMENT; only intent start tags count, and each adds one
		// entry to shown.
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("intent")) {
				Intent intent = new Intent(parser.getAttributeValue(ANDROID, "action"))
						.setClassName(parser.getAttributeValue(ANDROID, "targetPackage"), parser.getAttributeValue(ANDROID, "targetClass"));
				MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
				ViewPager pager = activity.findViewById(R.id.pager);
				// A section without a pager gives its title alone; the stops screen adds its
				// current tab, for example 'Stops > Nearby'.
				shown.add(activity.getTitle() + (pager == null ? "" : " > " + pager.getAdapter().getPageTitle(pager.getCurrentItem())));
			}
		}
		assertEquals(Arrays.asList("Stops > Nearby", "Stops > Bookmarks", "History", "Metro map"), shown);
	}

	@Test
	public void createShortcutPinsTheStopLink() throws Exception {
		WaitingTimesActivity activity = openWaitingTimes(71, 1, 1003);
		// The item is checked visible first, since choosing it directly would not show that the
		// user can reach it.
		assertTrue(menu(activity).findItem(R.id.create_shortcut).isVisible());
		choose(activity, R.id.create_shortcut);
		// The shortcut just created is the first pinned one.
		ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
		assertEquals("DELTA @ GARE CENTRALE", pinned.getShortLabel());
		assertEquals(Uri.parse("http://m.stib.be/stop.php?line=71&stop=1003&iti=1"), pinned.getIntent().getData());
		assertEquals(WaitingTimesActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
	}
}
