/*
 * Shows local history entries in a RecyclerView and opens waiting times for an entry when its row
 * is tapped. The adapter is built in onCreate and attached to the list in onListViewCreated.
 * onActivityCreated then starts loader 1, whose query reads the history cursor from LocalDatabase,
 * and onLoadFinished hands that cursor to the adapter.
 */
package be.valrilix.stib.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.Styleables.TextColorAttrs;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.adapters.CursorAdapter;
import be.valrilix.stib.adapters.HistoryViewHolder;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.loader.AbstractCursorLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class HistoryFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private HistoryAdapter adapter;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new HistoryLoader(getContext());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Under the loader contract, the cursor is about to become unavailable, so the adapter
		// lets go of it.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null result keeps whatever cursor the adapter already had, and the loading state ends
		// either way.
		if (data != null) {
			adapter.swapCursor(data);
		}
		setLoading(false);
	}

	@Override
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
		listView.setLayoutManager(new LinearLayoutManager(listView.getContext()));
		listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), LinearLayoutManager.VERTICAL));
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new HistoryAdapter(getContext());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_history));
		setLoading(true);
		// initLoader reuses an existing loader with id 1, for example after a configuration
		// change, instead of querying again.
		getLoaderManager().initLoader(1, null, this);
	}
	
	private static class HistoryLoader extends AbstractCursorLoader {
		public HistoryLoader(Context context) {
			super(context);
		}

		@Override
		protected Cursor queryCursor() {
			return LocalDatabase.getInstance().getHistory();
		}
	}
	
	private static class HistoryAdapter extends CursorAdapter {
		private final LayoutInflater inflater;
		/**
		 * Day without padding, full month name in the default locale, and 24-hour time with
		 * seconds.
		 */
		private final DateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy HH:mm:ss", Locale.getDefault());
		private final int logoSize;
		private final int textSize;
		private final int secondaryTextColor;
		
		public HistoryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			Resources res = context.getResources();
			this.logoSize = res.getDimensionPixelSize(R.dimen.list_line_logo_size);
			this.textSize = res.getDimensionPixelSize(R.dimen.list_halt_secondary_text_size);
			TypedArray a = context.getTheme().obtainStyledAttributes(TextColorAttrs.TextColors);
			try {
				// Takes the first colour of the TextColors attribute set, or 0 if the theme does
				// not define it.
				this.secondaryTextColor = a.getColor(0, 0);
			} finally {
				a.recycle();
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}

		@Override
		public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
			// The cast holds because every holder of this adapter comes from createItemViewHolder.
			bind((HistoryEntryViewHolder) holder, cursor);
		}
		
		public void bind(HistoryEntryViewHolder holder, Cursor cursor) {
			// bindDate formats the time of the holder's history entry, so it runs after the cursor
			// row has been bound.
			holder.bind(cursor);
			holder.bindDate(dateFormat);
		}
		
		public HistoryEntryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.item_history, parent, false);
			return new HistoryEntryViewHolder(itemView, logoSize, textSize, secondaryTextColor);
		}
		
		static class HistoryEntryViewHolder extends HistoryViewHolder implements View.OnClickListener {
			TextView timestamp;
			
			public HistoryEntryViewHolder(View itemView, int logoSize, int textSize, int secondaryTextColor) {
				super(itemView, logoSize, textSize, secondaryTextColor);
				timestamp = (TextView) itemView.findViewById(R.id.timestamp);
				// The listener is attached once per holder. Because onClick reads history at click
				// time, recycled rows open their current entry.
				itemView.setOnClickListener(this);
			}

			public void bindDate(DateFormat format) {
				timestamp.setText(format.format(history.getTime()));
			}

			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				// The entry is sent to WaitingTimesActivity as the destination_halt extra.
				context.startActivity(new Intent(context, WaitingTimesActivity.class)
					.putExtra("destination_halt", history));
			}
		}
	}
}
