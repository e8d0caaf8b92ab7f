/*
 * Searches stops for a query and lists the matching results through DirectionsAdapter. The query
 * travels in the fragment arguments, which onActivityCreated passes to loader 1. A failed search
 * reaches onLoadFinished as null and shows an error snackbar instead of changing the list.
 */
package be.valrilix.stib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import be.valrilix.stib.R;
import be.valrilix.stib.adapters.DirectionsAdapter;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.loader.CachedValueLoader;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.util.SnackbarBuilder;

public class SearchResultsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<List<HaltLines>> {

	private DirectionsAdapter adapter;

	/**
	 * Fragments must be created here, because onCreateLoader reads the query from these arguments.
	 */
	public static SearchResultsFragment newInstance(String query) {
		SearchResultsFragment fragment = new SearchResultsFragment();
		Bundle args = new Bundle();
		args.putString("query", query);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
		Context context = listView.getContext();
		listView.setLayoutManager(new LinearLayoutManager(context));
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new DirectionsAdapter(getContext(), getFragmentManager());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getString(R.string.no_result));
		setLoading(true);
		getLoaderManager().initLoader(1, getArguments(), this);
	}

	@Override
	public Loader<List<HaltLines>> onCreateLoader(int id, Bundle args) {
		return new SearchLoader(getContext(), args.getString("query"));
	}

	@Override
	public void onLoaderReset(Loader<List<HaltLines>> loader) {
		// Clears the groups when the loader's data is reset.
		adapter.setGroups(null);
	}

	@Override
	public void onLoadFinished(Loader<List<HaltLines>> loader, List<HaltLines> data) {
		if (data == null) {
			// The snackbar is shown only while the fragment is resumed, and the list keeps its
			// previous results.
			if (isResumed()) {
				SnackbarBuilder.forFragment(this).setErrorText(R.string.data_loading_error).show();
			}
		} else {
			adapter.setGroups(data);
		}
		setLoading(false);
	}

	private static class SearchLoader extends CachedValueLoader {

		private final String query;

		public SearchLoader(Context context, String query) {
			super(context);
			this.query = query;
		}

		/**
		 * The Object returned is the list from loadResults, or null on failure.
		 */
		@Override
		public Object loadInBackground() {
			return loadResults();
		}

		public List<HaltLines> loadResults() {
			try {
				return DataRepository.searchStops(getContext(), query);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
