/*
 * Shows news items as swipeable pages, either for the line passed in the intent or, with no line,
 * for all news. A SearchCursorLoader queries by the line's string form (or null), and its cursor
 * goes to a FragmentStatePagerAdapter. The adapter builds a NewsDetailFragment for each cursor
 * row, tinted with the line or primary color. The pager is attached on the first non-null result,
 * and the start position from the intent is applied then. The Custom Tabs provider is resolved
 * once in onCreate and connected in each onStart.
 */
package be.valrilix.stib.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import be.valrilix.stib.R;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.fragments.NewsDetailFragment;
import be.valrilix.stib.loader.SearchCursorLoader;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.util.FormatUtils;
import be.valrilix.stib.widgets.LineAppBarLayout;
import be.valrilix.stib.widgets.LoadingProgressBar;

import com.viewpagerindicator.UnderlinePageIndicator;

public class NewsDetailActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private Line newsLine;

	private LineAppBarLayout appBarLayout;
	private LoadingProgressBar progressBar;
	private ViewPager pager;
	private UnderlinePageIndicator pageIndicator;
	private NewsDetailPagerAdapter pagerAdapter;
	private String customTabsPackageName;
	/**
	 * -1 means no initial page to select; it is read only on a fresh start, since the pager
	 * restores its own page after recreation.
	 */
	private int pendingPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_detail);

		Bundle extras = getIntent().getExtras();
		newsLine = extras.getParcelable("news_detail_line");
		if (savedInstanceState == null) {
			pendingPosition = extras.getInt("news_detail_position", -1);
		}

		appBarLayout = (LineAppBarLayout) findViewById(R.id.app_bar);
		appBarLayout.setupWithActivity(this);
		int color;
		if (newsLine == null) {
			color = ContextCompat.getColor(this, R.color.color_primary);
		} else {
			color = newsLine.getBackgroundColor();
		}
		// The color is applied right away, with false passed for the animation flag.
		appBarLayout.setPrimaryColor(color, false);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		progressBar = (LoadingProgressBar) findViewById(R.id.progress);

		pager = (ViewPager) findViewById(R.id.pager);
		pageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);

		if (newsLine == null) {
			setTitle(R.string.info);
		} else {
			setTitle(FormatUtils.buildLineTitle(getResources(), newsLine));
			pageIndicator.setSelectedColor(newsLine.getBackgroundColor());
		}

		pagerAdapter = new NewsDetailPagerAdapter(getSupportFragmentManager(), color);

		// Find the package providing Custom Tabs
		customTabsPackageName = CustomTabsClient.getPackageName(this, null);

		// Initialize the progress bar
		progressBar.show();

		// Start the loading
		getSupportLoaderManager().initLoader(1, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SearchCursorLoader(this, newsLine == null ? null : newsLine.toString());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		progressBar.hide();
		if (data != null) {
			pagerAdapter.setCursor(data);
			// The adapter is set only once; later cursors just swap data, so the user's current
			// page and the pending position are not reapplied.
			if (pager.getAdapter() == null) {
				pager.setAdapter(pagerAdapter);
				pageIndicator.setViewPager(pager);
				if (pendingPosition != -1) {
					pager.setCurrentItem(pendingPosition, false);
					pendingPosition = -1;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so getCount returns 0 and pages stop reading a cursor the loader is
		// about to close.
		pagerAdapter.setCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		appBarLayout.tintMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reconnects on every start so the provider is initialized before a news link is opened.
		CustomTabsClient.connectAndInitialize(this, customTabsPackageName);
	}

	private static class NewsDetailPagerAdapter extends FragmentStatePagerAdapter {

		private final int color;
		private Cursor cursor;

		public NewsDetailPagerAdapter(FragmentManager fragmentManager, int color) {
			super(fragmentManager);
			this.color = color;
		}

		@Override
		public Fragment getItem(int position) {
			// The cursor must be non-null here; getCount returns 0 without one, so the pager never
			// asks for an item.
			cursor.moveToPosition(position);
			return NewsDetailFragment.newInstance(LocalDatabase.readNewsItem(cursor), color);
		}

		public void setCursor(Cursor cursor) {
			this.cursor = cursor;
			// notifyDataSetChanged makes the pager ask again for the count and pages after the
			// cursor changes.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}
	}

}
