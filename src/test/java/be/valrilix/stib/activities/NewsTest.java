/*
 * Covers network news: the whole feed in the main screen's Network info section, one line's news
 * reached through the lines tab, and the detail pager with its share and browser actions. It also
 * covers a cached list shown when the feed cannot be fetched. The second test chains screens: each
 * step takes the intent the previous screen started and builds the next activity from it. The last
 * test loads the feed once, then makes the cache look expired through reflection and the
 * stib_cache preferences before building the list with the server out of reach.
 */
package be.valrilix.stib.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.fragments.LinesFragment;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTestCase {

	@Test
	public void networkInfoListsTheFeed() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		chooseInDrawer(activity, "Network info");
		assertEquals("Network info", activity.getTitle());
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
		final RecyclerView list = (RecyclerView) fragment.getView().findViewById(android.R.id.list);
		// The feed loads in the background, so the test waits until all four items are bound
		// before reading them.
		waitFor(() -> list.getChildCount() == 4);
		assertEquals("Ligne 71 : travaux chaussée d'Ixelles", text(list.getChildAt(0), R.id.title));
		assertEquals("Noctis : horaire de nuit du week-end", text(list.getChildAt(3), R.id.title));
		// Only the prefix of the period text is checked, since the dates come from the feed.
		assertTrue(text(list.getChildAt(0), R.id.period).startsWith("From "));
	}

	@Test
	public void lineNewsDetailShareAndBrowser() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1).performClick();
		Fragment linesTab = null;
		for (Fragment fragment : main.getSupportFragmentManager().findFragmentById(R.id.content).getChildFragmentManager().getFragments()) {
			// Keeps the last LinesFragment among the tab fragments; linesTab stays null if there
			// is none, and the next statement would then throw.
			linesTab = fragment instanceof LinesFragment ? fragment : linesTab;
		}
		final ListView lines = (ListView) linesTab.getChildFragmentManager().findFragmentById(R.id.content).getView().findViewById(android.R.id.list);
		waitFor(() -> lines.getCount() == 7);
		// Line 71
		lines.performItemClick(null, 3, 3);
		// Idling lets the line_selection dialog fragment commit before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("line_selection");
		dialog.getDialog().findViewById(R.id.line_info).performClick();
		Intent newsList = shadowOf(main).getNextStartedActivity();

		// The started intent names the line, so this list shows only that line's news.
		NewsListActivity lineNews = Robolectric.buildActivity(NewsListActivity.class, newsList).setup().get();
		assertTrue(lineNews.getTitle().toString().startsWith("71 - "));
		final RecyclerView list = (RecyclerView) lineNews.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Ligne 71 : travaux chaussée d'Ixelles", text(list.getChildAt(0), R.id.title));
		list.getChildAt(0).performClick();

		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, shadowOf(lineNews).getNextStartedActivity()).setup().get();
		final ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		waitFor(() -> pager.getChildCount() == 1);
		View page = pager.getChildAt(0);
		assertEquals("Ligne 71 : travaux chaussée d'Ixelles", text(page, R.id.title));
		assertTrue(text(page, R.id.period).startsWith("From "));
		assertTrue(text(page, R.id.summary).startsWith("Déviation entre PORTE DE NAMUR et FLAGEY."));
		UnderlinePageIndicator indicator = (UnderlinePageIndicator) detail.findViewById(R.id.indicator);
		assertEquals(0xFF1D71B8, indicator.getSelectedColor());

		choose(detail, R.id.share);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, a line break, then the news link.
		assertEquals("Ligne 71 : travaux chaussée d'Ixelles\nhttp://www.stib.be/news/1.html", share.getStringExtra(Intent.EXTRA_TEXT));

		choose(detail, R.id.open_in_browser);
		Intent tab = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		assertEquals("http://www.stib.be/news/1.html", tab.getDataString());
		// The session extra marks the intent as a Custom Tabs intent, not a bare view intent.
		assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		// The browser's share button sends its PendingIntent, which opens the chooser
		Bundle button = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE);
		((PendingIntent) button.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT)).send();
		// The PendingIntent is sent outside any activity, so the started activity is read from the
		// application's shadow rather than the detail screen's.
		Intent shareActivity = shadowOf(app).getNextStartedActivity();
		ShareActivity host = Robolectric.buildActivity(ShareActivity.class, shareActivity).setup().get();
		Intent sharedChooser = shadowOf(host).getNextStartedActivity();
		assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), ((Intent) sharedChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// ShareActivity only passes the chooser on and then finishes.
		assertTrue(host.isFinishing());
	}

	@Test
	public void expiredNewsKeptWhenTheFeedIsOutOfReach() throws Exception {
		// One load fills the local news table; the cursor is closed at once, since only that side
		// effect is needed.
		DataRepository.getNewsCursor(app, null, false).close();
		Intent intent = new Intent(app, NewsListActivity.class).putExtra("news_list_line", DataRepository.loadLinesById(app, false).get(71).getLine());
		// A later start, once the news expired, without network
		Field expiration = DataRepository.class.getDeclaredField("newsExpiration");
		expiration.setAccessible(true);
		// The in-memory expiration is reset and the stored one set to 1 ms after the epoch, long
		// past, so a fresh start treats the news as expired.
		expiration.set(null, -1L);
		app.getSharedPreferences("stib_cache", Context.MODE_PRIVATE).edit().putLong("news-expiration", 1).commit();
		// Requests go to port 1, so the feed cannot be fetched and the list must come from the
		// news kept locally.
		proxyTo(1);
		NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
		final RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Ligne 71 : travaux chaussée d'Ixelles", text(list.getChildAt(0), R.id.title));
	}
}
