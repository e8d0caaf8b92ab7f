package be.valrilix.stib.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.valrilix.stib.R;
import be.valrilix.stib.Styleables;
import be.valrilix.stib.activities.OnHaltSelectedListener;
import be.valrilix.stib.adapters.CursorAdapter;
import be.valrilix.stib.adapters.HistoryViewHolder;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.loader.AbstractCursorLoader;

public class RecentHaltsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private int lineId;
	private int direction;
	private int haltId;

	private RecentHaltsAdapter adapter;

	private OnHaltSelectedListener host;

	public static RecentHaltsFragment newInstance(int lineId, int direction, int haltId) {
		RecentHaltsFragment fragment = new RecentHaltsFragment();
		Bundle args = new Bundle();
		args.putInt("line_id", lineId);
		args.putInt("direction", direction);
		args.putInt("halt_id", haltId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new RecentHaltsLoader(getContext(), lineId, direction, haltId);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// host stays null when the context does not implement the listener, and clicks are then
		// ignored.
		if (context instanceof OnHaltSelectedListener) {
			host = (OnHaltSelectedListener) context;
		}
	}

	@Override
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
		listView.setItemAnimator(null);

		Context context = listView.getContext();
		listView.setLayoutManager(new LinearLayoutManager(context));
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		lineId = args.getInt("line_id");
		direction = args.getInt("direction");
		haltId = args.getInt("halt_id");

		// The adapter takes the host at this point. Later changes to the host field do not reach
		// it.
		adapter = new RecentHaltsAdapter(getContext(), host);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getString(R.string.recent_halts_hint));
		// No bundle is passed; the loader takes its filters from the fields read out of the
		// arguments.
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor leaves the current one in place.
		if (data != null) {
			adapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private static class RecentHaltsAdapter extends CursorAdapter<RecyclerView.ViewHolder> {

		private final LayoutInflater inflater;

		private final int logoSize;
		private final int secondaryTextSize;
		private final int textColor;
		private final OnHaltSelectedListener host;

		public RecentHaltsAdapter(Context context, OnHaltSelectedListener host) {
			setHasStableIds(false);
			inflater = LayoutInflater.from(context);
			Resources resources = context.getResources();
			logoSize = resources.getDimensionPixelSize(R.dimen.list_line_logo_size);
			secondaryTextSize = resources.getDimensionPixelSize(R.dimen.list_halt_secondary_text_size);
			// Index 0 of the text color attributes, transparent if the theme lacks it. The array
			// is recycled even if reading fails.
			TypedArray a = context.getTheme().obtainStyledAttributes(Styleables.TextColorAttrs.TextColors);
			try {
				textColor = a.getColor(0, Color.TRANSPARENT);
			} finally {
				a.recycle();
			}
			this.host = host;
		}

		@Override
		public int getItemCount() {
			int count = super.getItemCount();
			// The header row is added only when there is data, so an empty history shows no rows
			// at all.
			if (count != 0) {
				count += 1; // Header
			}
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is always the header. View types are layout ids, which the holder factory
			// inflates directly.
			if (position == 0) {
				return R.layout.header_recent_history;
			}
			return R.layout.item_recent_history;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(viewType, parent, false);
			// Any other layout id gets the header holder.
			if (viewType == R.layout.item_recent_history) {
				return new RecentHaltViewHolder(view, logoSize, secondaryTextSize, textColor);
			} else {
				return new HeaderViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The header is not bound. Other positions shift by one, so position 3 binds cursor
			// row 2.
			if (position > 0) {
				super.onBindViewHolder(holder, position - 1); // Account for header
			}
		}

		@Override
		public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
			// Only called for item rows, so the cast holds.
			RecentHaltViewHolder recentHaltViewHolder = (RecentHaltViewHolder) holder;
			recentHaltViewHolder.bind(cursor);
			// Set on every bind so a recycled holder uses this adapter's listener.
			recentHaltViewHolder.host = host;
		}

		@Override
		public long getItemId(int position) {
			return -1L;
		}

		static class HeaderViewHolder extends RecyclerView.ViewHolder {

			public HeaderViewHolder(View itemView) {
				super(itemView);
			}
		}

		static class RecentHaltViewHolder extends HistoryViewHolder implements View.OnClickListener {

			OnHaltSelectedListener host;

			public RecentHaltViewHolder(View itemView, int logoSize, int secondaryTextSize, int textColor) {
				super(itemView, logoSize, secondaryTextSize, textColor);

				// Install click listener
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// A null host means the click does nothing.
				if (host != null) {
					host.onHaltSelected(history);
				}
			}
		}
	}

	private static class RecentHaltsLoader extends AbstractCursorLoader {

		private final int lineId;
		private final int direction;
		private final int haltId;

		public RecentHaltsLoader(Context context, int lineId, int direction, int haltId) {
			super(context);
			this.lineId = lineId;
			this.direction = direction;
			this.haltId = haltId;
		}

		@Override
		protected Cursor queryCursor() {
			return LocalDatabase.getInstance().getHistoryExcluding(lineId, direction, haltId, 6);
		}
	}
}
