/*
 * Shows NewsListFragment for the line in the intent or, without one, the general news list. The
 * app bar color scheme and title come from the line, or else from the primary color and the info
 * string. The fragment is added only on a fresh start, because the fragment manager restores it
 * after recreation. The up button finishes the activity, and the app bar tints menu icons each
 * time the menu is prepared.
 */
package be.valrilix.stib.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import be.valrilix.stib.R;
import be.valrilix.stib.fragments.NewsListFragment;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.util.FormatUtils;
import be.valrilix.stib.widgets.LineAppBarLayout;

public class NewsListActivity extends ThemedActivity {

	private LineAppBarLayout appBarLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_list);
		Line line = getIntent().getParcelableExtra("news_list_line");
		appBarLayout = (LineAppBarLayout) findViewById(R.id.app_bar);
		appBarLayout.setupWithActivity(this);
		if (line == null) {
			appBarLayout.setPrimaryColorRes(R.color.color_primary, false);
		} else {
			// The line's own color scheme is applied at once, with the animation flag false.
			appBarLayout.setColorScheme(line, false);
		}
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (line == null) {
			setTitle(R.string.info);
		} else {
			setTitle(FormatUtils.buildLineTitle(getResources(), line));
		}

		if (savedInstanceState == null) {
			Fragment newsListFragment = line != null ? NewsListFragment.newInstance(line) : NewsListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.content, newsListFragment).commit();
		}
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
		// Tints the menu each time it is prepared, so icons match the app bar colors.
		appBarLayout.tintMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

}
