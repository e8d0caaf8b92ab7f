package be.valrilix.stib.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.NewsDetailActivity;
import be.valrilix.stib.adapters.CursorAdapter;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.loader.DelayedCursorLoader;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.News;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * List of the network news, or of the news about one line. A click opens the news pager of
 * NewsDetailActivity on that item.
 */
public class NewsListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private Line line;

	private NewsAdapter adapter;

	/**
	 * Lists all the network news. The main menu also creates it by class name, without arguments.
	 */
	public static NewsListFragment newInstance() {
		return new NewsListFragment();
	}

	/**
	 * Lists the news about the given line.
	 */
	public static NewsListFragment newInstance(Line line) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putParcelable("line", line);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			line = args.getParcelable("line");
		}
		adapter = new NewsAdapter(getContext(), line);
	}

	@Override
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
		listView.setLayoutManager(new LinearLayoutManager(listView.getContext()));
		listView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_news));
		setLoading(true);
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null query is passed for the general feed; otherwise the line's string form is searched.
		return new DelayedCursorLoader(getContext(), line == null ? null : line.toString());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader delivers null while it reloads, so the progress bar shows until the new
		// cursor arrives.
		if (data != null) {
			adapter.swapCursor(data);
		}
		setLoading(data == null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private static class NewsAdapter extends CursorAdapter<NewsAdapter.NewsViewHolder> {

		private final LayoutInflater inflater;
		final Line line;
		final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

		public NewsAdapter(Context context, Line line) {
			inflater = LayoutInflater.from(context);
			this.line = line;
		}

		@Override
		public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new NewsViewHolder(inflater.inflate(R.layout.item_news, parent, false));
		}

		@Override
		public void bindViewHolder(NewsViewHolder holder, Cursor cursor) {
			holder.bind(LocalDatabase.readNewsItem(cursor));
		}

		/**
		 * Non-static so it can read line and dateFormat from the adapter.
		 */
		class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			TextView title;
			TextView period;

			public NewsViewHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.title);
				period = (TextView) itemView.findViewById(R.id.period);
				itemView.setOnClickListener(this);
			}

			public void bind(News news) {
				title.setText(news.getTitle());
				// Same wording as NewsDetailFragment, with the date only.
				Resources res = itemView.getResources();
				Date startDate = news.getStartDate();
				if (news.getEndDate() == null) {
					int pattern = startDate.getTime() < System.currentTimeMillis() ? R.string.since_period : R.string.from_period;
					period.setText(res.getString(pattern, dateFormat.format(startDate)));
				} else {
					period.setText(res.getString(R.string.from_to_period, dateFormat.format(startDate), dateFormat.format(news.getEndDate())));
				}
			}

			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				// The detail pager lists the same news in the same order, so the row position is its
				// page.
				context.startActivity(new Intent(context, NewsDetailActivity.class)
						.putExtra("news_detail_line", line)
						.putExtra("news_detail_position", getAdapterPosition()));
			}
		}
	}
}
