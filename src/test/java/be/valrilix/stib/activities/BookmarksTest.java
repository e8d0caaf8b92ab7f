/*
 * Covers the bookmarks end to end: adding and removing one from the waiting-times toolbar, the
 * order of the bookmarks page before and after a location is known, and removal through a row's
 * popup menu until the empty text shows. Bookmarks live in LocalDatabase, which AppTestCase
 * recreates before each test, so every test starts with none.
 */
package be.valrilix.stib.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import be.valrilix.stib.R;
import be.valrilix.stib.ScreenTestCase;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.fragments.BookmarksFragment;
import be.valrilix.stib.model.Direction;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class BookmarksTest extends ScreenTestCase {

	/**
	 * Each call builds a new MainActivity through the bookmarks shortcut action, so the page shows
	 * the database as it is at that moment. BookmarksFragment is found among the child fragments
	 * of the fragment in R.id.content. The wait ends once any text shows, either a row or the
	 * empty text.
	 */
	private View bookmarksTab() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent("be.valrilix.stib.intent.action.SHORTCUT_BOOKMARKS")).setup().get();
		Fragment halts = activity.getSupportFragmentManager().findFragmentById(R.id.content);
		for (Fragment fragment : halts.getChildFragmentManager().getFragments()) {
			if (fragment instanceof BookmarksFragment) {
				final View page = fragment.getView();
				waitFor(() -> !texts(page).isEmpty());
				return page;
			}
		}
		throw new AssertionError("no bookmarks page");
	}

	@Test
	public void bookmarkItemAddsTheStopAndASecondTapRemovesIt() throws Exception {
		WaitingTimesActivity activity = openWaitingTimes(71, 1, 1001);
		assertEquals("Add to bookmarks", menu(activity).findItem(R.id.bookmark).getTitle());
		choose(activity, R.id.bookmark);
		// The toggle does not take effect at once, so the test polls the item's title instead of
		// reading it right after the choice.
		waitFor(() -> "Remove from bookmarks".equals(menu(activity).findItem(R.id.bookmark).getTitle()));
		assertEquals(Arrays.asList("DELTA\nDE BROUCKÈRE"), texts(bookmarksTab()));
		choose(activity, R.id.bookmark);
		waitFor(() -> "Add to bookmarks".equals(menu(activity).findItem(R.id.bookmark).getTitle()));
		assertFalse(LocalDatabase.getInstance().isBookmarked(71, 1, 1001));
	}

	@Test
	public void bookmarksNearestFirstOnceTheLocationIsKnown() throws Exception {
		LocalDatabase.getInstance().addBookmark(routeStop(71, Direction.Forward, 1001, "DE BROUCKÈRE", 50.8503, 4.3527));
		LocalDatabase.getInstance().addBookmark(routeStop(95, Direction.Forward, 1002, "BOURSE", 50.8480, 4.3497));
		// With no location known, the rows carry no distance.
		assertEquals(Arrays.asList("FLAGEY\nBOURSE", "DELTA\nDE BROUCKÈRE"), texts(bookmarksTab()));
		supplyLocation(50.8503, 4.3527);
		final View page = bookmarksTab();
		// The order changes only once the fix arrives, so the test waits on the first row before
		// it reads the whole list.
		waitFor(() -> texts(page).get(0).startsWith("DELTA"));
		// The device sits exactly on DE BROUCKÈRE, hence 0m. BOURSE is 0.0023° of latitude (about
		// 256 m) and 0.0030° of longitude (about 211 m at this latitude) away, which comes to
		// roughly 332 m.
		assertEquals(Arrays.asList("DELTA\nDE BROUCKÈRE (0m)", "FLAGEY\nBOURSE (332m)"), texts(page));
	}

	@Test
	public void rowMenuRemovesTheBookmarkAndNoneLeftShowsTheEmptyText() throws Exception {
		LocalDatabase.getInstance().addBookmark(routeStop(71, Direction.Forward, 1001, "DE BROUCKÈRE", 50.8503, 4.3527));
		final View page = bookmarksTab();
		row(find(page, "DELTA\nDE BROUCKÈRE")).findViewById(R.id.popupmenu_handle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row menu opens as a popup window whose content is a ListView, so its item is clicked
		// through performItemClick at its position, as a tap would be.
		ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		View item = find(items, "Remove from bookmarks");
		int position = items.getPositionForView(item);
		items.performItemClick(item, position, items.getItemIdAtPosition(position));
		waitFor(() -> texts(page).contains("No bookmarks yet"));
		// Only the empty text remains, so no row of the removed bookmark is left.
		assertEquals(1, texts(page).size());
	}
}
