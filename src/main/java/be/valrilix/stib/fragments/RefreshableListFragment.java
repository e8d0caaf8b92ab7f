package be.valrilix.stib.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * BaseListFragment inside a SwipeRefreshLayout: swiping down calls onRefresh, and the swipe
 * indicator takes the place of the progress bar, so the list stays shown while loading.
 */
public abstract class RefreshableListFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
		// The base fragment's view becomes the only child of the swipe layout, so the whole list
		// is the area that can be swiped down.
		swipeRefreshLayout.addView(super.onCreateView(inflater, swipeRefreshLayout, savedInstanceState));
		swipeRefreshLayout.setOnRefreshListener(this);
		return swipeRefreshLayout;
	}

	@Override
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
		setupRecyclerView(listView, savedInstanceState);
	}

	/**
	 * Called once the RecyclerView is created, so subclasses can set its layout manager and
	 * adapter.
	 */
	protected abstract void setupRecyclerView(RecyclerView recyclerView, Bundle savedInstanceState);

	/**
	 * Needs the views to exist.
	 */
	public void setRefreshColors(int[] colors) {
		swipeRefreshLayout.setColorSchemeColors(colors);
	}

	/**
	 * Shows or hides the swipe indicator. Needs the views to exist.
	 */
	@Override
	public void setLoading(boolean loading) {
		swipeRefreshLayout.setRefreshing(loading);
	}

	@Override
	public void onDestroyView() {
		// Once this is cleared, setRefreshColors and setLoading throw NullPointerException until
		// onCreateView runs again.
		swipeRefreshLayout = null;
		super.onDestroyView();
	}
}
