package be.valrilix.stib.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import be.valrilix.stib.R;
import be.valrilix.stib.fragments.SearchResultsFragment;
import be.valrilix.stib.providers.TextSearchSuggestionProvider;

/**
 * Receives the stop searches of the toolbar's SearchView, records each query as a recent suggestion
 * and shows its results.
 */
public class SearchResultsActivity extends ThemedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the results fragment
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		} else {
			setTitle(getIntent().getStringExtra(SearchManager.QUERY));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new search while this activity is on top (singleTop)
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * The intent is an ACTION_SEARCH one, sent by the SearchView or by a recent suggestion.
	 */
	private void handleIntent(Intent intent) {
		String query = intent.getStringExtra(SearchManager.QUERY);
		// Save the query for the search suggestions
		new SearchRecentSuggestions(this, "be.valrilix.stib.search", TextSearchSuggestionProvider.DATABASE_MODE_QUERIES)
				.saveRecentQuery(query, null);
		setTitle(query);
		getSupportFragmentManager().beginTransaction().replace(R.id.content, SearchResultsFragment.newInstance(query)).commit();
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

}
