package be.valrilix.stib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.valrilix.stib.widgets.LoadingProgressBar;
import be.valrilix.stib.widgets.MaterialProgressBar;

/**
 * Fragment showing a RecyclerView together with an empty view and a progress indicator, the
 * RecyclerView counterpart of LinesBaseFragment.
 */
public abstract class BaseListFragment extends Fragment {

	private ListViews views;

	private boolean loading;

	/**
	 * Switches between the list and the empty view when the adapter gains or loses its items, as
	 * AbsListView.setEmptyView does in LinesBaseFragment.
	 */
	private final RecyclerView.AdapterDataObserver emptyViewObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			updateViews();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			updateViews();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			updateViews();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();

		views = new ListViews();
		views.container = new FrameLayout(context);

		// The empty view is added first, so the list and then the progress bar are stacked above
		// it.
		views.emptyView = new TextView(context);
		views.emptyView.setId(android.R.id.empty);
		views.emptyView.setGravity(Gravity.CENTER);
		// 16dp rounded to pixels, as in LinesBaseFragment.
		int padding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
		views.emptyView.setPadding(padding, padding, padding, padding);
		views.container.addView(views.emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		views.listView = new RecyclerView(context);
		views.listView.setId(android.R.id.list);
		views.container.addView(views.listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		views.progressBar = new MaterialProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		views.progressBar.setId(android.R.id.progress);
		views.progressBar.hide();
		views.container.addView(views.progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));

		onListViewCreated(views.listView, savedInstanceState);
		// Only the adapter set by onListViewCreated is watched for the empty view.
		if (views.listView.getAdapter() != null) {
			views.listView.getAdapter().registerAdapterDataObserver(emptyViewObserver);
		}

		// Start out with the list (or the empty view) shown.
		loading = false;
		updateViews();

		return views.container;
	}

	/**
	 * Called once the RecyclerView is created, so subclasses can set its layout manager and
	 * adapter.
	 */
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
	}

	/**
	 * Needs the views to exist.
	 */
	public RecyclerView getRecyclerView() {
		return views.listView;
	}

	/**
	 * Needs the views to exist.
	 */
	public void setEmptyText(CharSequence text) {
		views.emptyView.setText(text);
	}

	/**
	 * true shows the progress bar alone; false shows the list, or the empty view when the adapter
	 * has no items. Needs the views to exist.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
		updateViews();
	}

	private void updateViews() {
		if (loading) {
			views.listView.setVisibility(View.GONE);
			views.emptyView.setVisibility(View.GONE);
			views.progressBar.show();
		} else {
			RecyclerView.Adapter adapter = views.listView.getAdapter();
			boolean empty = adapter == null || adapter.getItemCount() == 0;
			views.listView.setVisibility(empty ? View.GONE : View.VISIBLE);
			views.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
			views.progressBar.hide();
		}
	}

	@Override
	public void onDestroyView() {
		// The adapter outlives the views, so it is detached before dropping them. Until they are
		// recreated, setLoading, setEmptyText and getRecyclerView must not be called.
		RecyclerView.Adapter adapter = views.listView.getAdapter();
		if (adapter != null) {
			adapter.unregisterAdapterDataObserver(emptyViewObserver);
		}
		views.listView.setAdapter(null);
		views = null;
		super.onDestroyView();
	}

	static class ListViews {
		FrameLayout container;
		TextView emptyView;
		RecyclerView listView;
		LoadingProgressBar progressBar;
	}
}
