package be.valrilix.stib.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.a.z;
import android.support.v4.b.c;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ax;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.valrilix.stib.R;
import be.valrilix.stib.Theme;
import be.valrilix.stib.activities.OnHaltSelectedListener;
import be.valrilix.stib.adapters.CursorAdapter;
import be.valrilix.stib.adapters.HistoryViewHolder;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.loader.AbstractCursorLoader;

public class HistoryFragment extends BaseListFragment implements z.a_2<Cursor> {

	private int lineId;
	private int direction;
	private int haltId;

	private RecentHaltsAdapter adapter;

	private OnHaltSelectedListener host;

	public static HistoryFragment newInstance(int lineId, int direction, int haltId) {
		HistoryFragment fragment = new HistoryFragment();
		Bundle args = new Bundle();
		args.putInt("line_id", lineId);
		args.putInt("direction", direction);
		args.putInt("halt_id", haltId);
		fragment.g(args);
		return fragment;
	}

	@Override
	public c<Cursor> a(int id, Bundle args) {
		return new RecentHaltsLoader(k(), lineId, direction, haltId);
	}

	@Override
	public void a(Context context) {
		super.a(context);
		// host stays null when the context does not implement the listener, and clicks are then
		// ignored.
		if (context instanceof OnHaltSelectedListener) {
			host = (OnHaltSelectedListener) context;
		}
	}

	@Override
	protected void onListViewCreated(ax listView, Bundle savedInstanceState) {
		listView.setItemAnimator(null);

		Context context = listView.getContext();
		listView.setLayoutManager(new LinearLayoutManager(context));
		listView.setAdapter(adapter);
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);

		Bundle args = i();
		lineId = args.getInt("line_id");
		direction = args.getInt("direction");
		haltId = args.getInt("halt_id");

		// The adapter takes the host at this point. Later changes to the host field do not reach
		// it.
		adapter = new RecentHaltsAdapter(k(), host);
	}

	@Override
	public void d() {
		super.d();
		host = null;
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);

		setEmptyText(b(R.string.recent_halts_hint));
		// No bundle is passed; the loader takes its filters from the fields read out of the
		// arguments.
		u().a(1, null, this);
	}

	@Override
	public void a(c<Cursor> loader, Cursor data) {
		// A null cursor leaves the current one in place.
		if (data != null) {
			adapter.swapCursor(data);
		}
	}

	@Override
	public void a(c<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private static class RecentHaltsAdapter extends CursorAdapter<ax.w> {

		private final LayoutInflater inflater;

		private final int logoSize;
		private final int secondaryTextSize;
		private final int textColor;
		private final OnHaltSelectedListener host;

		public RecentHaltsAdapter(Context context, OnHaltSelectedListener host) {
			a(false);
			inflater = LayoutInflater.from(context);
			Resources resources = context.getResources();
			logoSize = resources.getDimensionPixelSize(R.dimen.list_line_logo_size);
			secondaryTextSize = resources.getDimensionPixelSize(R.dimen.list_halt_secondary_text_size);
			// Index 0 of the text color attributes, transparent if the theme lacks it. The array
			// is recycled even if reading fails.
			TypedArray a = context.getTheme().obtainStyledAttributes(Theme.Styleable.TextColors);
			try {
				textColor = a.getColor(0, Color.TRANSPARENT);
			} finally {
				a.recycle();
			}
			this.host = host;
		}

		@Override
		public int a() {
			int count = super.a();
			// The header row is added only when there is data, so an empty history shows no rows
			// at all.
			if (count != 0) {
				count += 1; // Header
			}
			return count;
		}

		@Override
		public int a(int position) {
			// Position 0 is always the header. View types are layout ids, which the holder factory
			// inflates directly.
			if (position == 0) {
				return R.layout.header_recent_history;
			}
			return R.layout.item_recent_history;
		}

		@Override
		public ax.w a(ViewGroup parent, int viewType) {
			View view = inflater.inflate(viewType, parent, false);
			// Any other layout id gets the header holder.
			if (viewType == R.layout.item_recent_history) {
				return new RecentHaltViewHolder(view, logoSize, secondaryTextSize, textColor);
			} else {
				return new HeaderViewHolder(view);
			}
		}

		@Override
		public void a(ax.w holder, int position) {
			// The header is not bound. Other positions shift by one, so position 3 binds cursor
			// row 2.
			if (position > 0) {
				super.a(holder, position - 1); // Account for header
			}
		}

		@Override
		public void bindViewHolder(ax.w holder, Cursor cursor) {
			// Only called for item rows, so the cast holds.
			RecentHaltViewHolder recentHaltViewHolder = (RecentHaltViewHolder) holder;
			recentHaltViewHolder.bind(cursor);
			// Set on every bind so a recycled holder uses this adapter's listener.
			recentHaltViewHolder.host = host;
		}

		@Override
		public long b(int position) {
			return -1L;
		}

		static class HeaderViewHolder extends ax.w {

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
