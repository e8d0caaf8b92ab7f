/*
 * Builds a frame holding an empty-state text, a list and a centred progress bar, and switches
 * between showing the list and showing progress. The view references live in one ListViews holder
 * that onCreateView creates and onDestroyView clears, so setEmptyText and setListShown may only be
 * called between the two. An adapter set before the view exists is kept and attached when the view
 * is created.
 */
package be.valrilix.stib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import be.valrilix.stib.widgets.LoadingProgressBar;
import be.valrilix.stib.widgets.MaterialProgressBar;

/**
 * Fragment showing an AbsListView together with an empty view and a progress indicator, similar to the ListFragment support library class.
 * 
 */
public class LinesBaseFragment extends Fragment {

	private ListViews views;

	private ListAdapter adapter;

	private boolean listShown;

	/**
	 * Forwards clicks to onListItemClick, which subclasses override. The cast holds because the
	 * list comes from createListView.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((AbsListView) parent, view, position, id);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();

		// Create all the views at once so that none of them is null until the view is destroyed
		views = new ListViews();
		views.container = new FrameLayout(context);

		views.emptyView = createEmptyView(inflater, views.container, savedInstanceState);
		views.emptyView.setId(android.R.id.empty);
		views.container.addView(views.emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		views.listView = createListView(inflater, views.container, savedInstanceState);
		views.listView.setId(android.R.id.list);
		views.listView.setOnItemClickListener(onItemClickListener);
		views.container.addView(views.listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		views.progressBar = new MaterialProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		views.progressBar.setId(android.R.id.progress);
		views.progressBar.hide();
		// Added last, the progress bar draws above the list and the empty view in the FrameLayout.
		views.container.addView(views.progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));

		views.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Start out with the list shown.
		listShown = true;

		if (adapter != null) {
			setListAdapter(adapter);
			views.listView.setEmptyView(views.emptyView);
		} else {
			// listShown was just set to true, so this call sees a change and actually hides the
			// list and shows progress.
			setListShown(false);
		}

		return views.container;
	}

	public void onListItemClick(AbsListView listView, View view, int position, long id) {
	}

	public void setListAdapter(ListAdapter adapter) {
		// True when no adapter was set before. Only then is a hidden list shown, so the first
		// adapter replaces the progress bar.
		boolean hadAdapter = this.adapter == null;
		this.adapter = adapter;
		if (views != null) {
			views.listView.setAdapter(adapter);
			if (hadAdapter && !listShown) {
				setListShown(true);
			}
		}
	}

	/**
	 * createEmptyView must return a TextView, or this cast fails.
	 */
	public void setEmptyText(CharSequence text) {
		((TextView) views.emptyView).setText(text);
	}

	public void setListShown(boolean shown) {
		// Hiding detaches the empty view first, which stops the list from toggling its visibility,
		// so both stay hidden while progress shows. Showing registers it again and lets the list
		// choose between itself and the empty view based on its adapter.
		if (listShown != shown) {
			if (shown) {
				views.listView.setVisibility(View.VISIBLE);
				views.listView.setEmptyView(views.emptyView);
				views.progressBar.hide();
			} else {
				views.listView.setEmptyView(null);
				views.listView.setVisibility(View.GONE);
				views.emptyView.setVisibility(View.GONE);
				views.progressBar.show();
			}
			listShown = shown;
		}
	}

	protected AbsListView createListView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new ListView(inflater.getContext());
	}

	protected View createEmptyView(LayoutInflater inflater, ViewGroup container,
			@SuppressWarnings("UnusedParameters") Bundle savedInstanceState) {
		TextView emptyView = new TextView(inflater.getContext());
		emptyView.setGravity(Gravity.CENTER);
		// 16 dp converted to pixels and rounded to the nearest pixel.
		int padding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
		emptyView.setPadding(padding, padding, padding, padding);
		return emptyView;
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter from the list being destroyed but keeps it in the field, so the
		// next onCreateView attaches it again.
		views.listView.setAdapter(null);
		views = null;
		listShown = false;
		super.onDestroyView();
	}

	static class ListViews {
		FrameLayout container;
		View emptyView;
		AbsListView listView;
		LoadingProgressBar progressBar;
	}
}
