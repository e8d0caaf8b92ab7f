/*
 * Checks MainActivity's start screen: the Stops title, and the three tabs Nearby, Lines and
 * Bookmarks. It then selects the Lines tab and waits for its list to fill with the network's seven
 * lines. The lines page is found among the child fragments of the fragment in R.id.content, where
 * the pager's pages sit.
 */
package be.valrilix.stib.activities;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.fragments.LinesFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startsOnTheStopsWithTheLinesOfTheNetwork() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Stops", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		// The tab strip's first child holds one view per tab, in tab order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
		assertEquals("Nearby", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Lines", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("Bookmarks", ((TextView) tabs.getChildAt(2)).getText().toString());

		tabs.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		Fragment halts = activity.getSupportFragmentManager().findFragmentById(R.id.content);
		View lines = null;
		for (Fragment page : halts.getChildFragmentManager().getFragments()) {
			if (page instanceof LinesFragment) {
				lines = page.getView();
			}
		}
		final ListView list = (ListView) lines.findViewById(android.R.id.list);
		// Waits for both the full count and a visible list, since the texts are read next from
		// laid-out children.
		waitFor(() -> list.getCount() == 7 && list.getVisibility() == View.VISIBLE);
		// A further 100 ms of looper time lets the list lay out its rows before getChildAt reads
		// them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("MONTGOMERY\nDE BROUCKÈRE", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("DELTA\nDE BROUCKÈRE", ((TextView) list.getChildAt(1)).getText().toString());
	}
}
