package be.valrilix.stib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.a.z;
import android.support.v4.b.c;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ax;

import java.util.List;

import be.valrilix.stib.R;
import be.valrilix.stib.adapters.DirectionsAdapter;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.loader.CachedValueLoader;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.util.SnackbarBuilder;

public class SearchResultsFragment extends BaseListFragment implements z.a_2<List<HaltLines>> {

	private DirectionsAdapter adapter;

	public static SearchResultsFragment newInstance(String query) {
		SearchResultsFragment fragment = new SearchResultsFragment();
		Bundle args = new Bundle();
		// The loader factory reads this key back from the bundle passed with loader id 1.
		args.putString("query", query);
		fragment.g(args);
		return fragment;
	}

	@Override
	protected void onListViewCreated(ax listView, Bundle savedInstanceState) {
		Context context = listView.getContext();
		listView.setLayoutManager(new LinearLayoutManager(context));
		listView.setAdapter(adapter);
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);

		adapter = new DirectionsAdapter(k(), n());
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);

		setEmptyText(b(R.string.no_result));
		setLoading(true);
		// Loader id 1. Its bundle must contain the "query" key written in newInstance.
		u().a(1, i(), this);
	}

	@Override
	public c<List<HaltLines>> a(int id, Bundle args) {
		return new SearchLoader(k(), args.getString("query"));
	}

	@Override
	public void a(c<List<HaltLines>> loader) {
		adapter.setDirections(null);
	}

	@Override
	public void a(c<List<HaltLines>> loader, List<HaltLines> data) {
		// null marks a failed search, since loadResults turns every exception into null. Earlier
		// results stay in the adapter.
		if (data == null) {
			if (s()) {
				SnackbarBuilder.forFragment(this).setText(R.string.data_loading_error).show();
			}
		} else {
			adapter.setDirections(data);
		}
		// Loading ends on both success and failure.
		setLoading(false);
	}

	private static class SearchLoader extends CachedValueLoader {

		private final String query;

		public SearchLoader(Context context, String query) {
			super(context);
			this.query = query;
		}

		@Override
		public Object d() {
			return loadResults();
		}

		public List<HaltLines> loadResults() {
			// Any exception is logged and reported as null rather than thrown out of the loader.
			try {
				return DataRepository.searchStops(h(), query);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
