/*
 * Lists the transit lines in a ListView, each row showing a line logo beside its two route names,
 * loaded by a LinesLoader. It handles loading errors like the grid variant: the first local error
 * broadcast shows a snackbar and sets a flag that is kept in the saved state. Fast scrolling
 * relies on the adapter's SectionIndexer, which buckets lines by their number divided by ten.
 * Section start positions are computed lazily with a binary search and cached until a new list is
 * set.
 */
package be.valrilix.stib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import be.valrilix.stib.R;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.loader.LinesLoader;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.util.SnackbarBuilder;

public class LinesListFragment extends LinesBaseFragment implements LoaderManager.LoaderCallbacks<List<LineDetails>> {

	private LinesListAdapter adapter;
	boolean inErrorState;

	public static LinesListFragment newInstance() {
		return new LinesListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new LinesListAdapter(getContext());
		setListAdapter(adapter);
		if (savedInstanceState != null) {
			inErrorState = savedInstanceState.getBoolean("isInErrorState");
		}
	}

	@Override
	protected AbsListView createListView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(inflater.getContext());
		// Dividers are removed, and fast scroll is turned on so the list queries the adapter's
		// sections.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setFastScrollEnabled(true);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_lines));
		// A fragment restored in error state shows its list at once; otherwise the list stays
		// hidden until the first load finishes.
		setListShown(inErrorState);
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onStart() {
		// Listen to loading error messages from the LinesLoader
		IntentFilter errorFilter = new IntentFilter("be.valrilix.stib.loaders.LinesLoader.LINES_LOADING_ERROR");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(loadErrorReceiver, errorFilter);
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isInErrorState", inErrorState);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loadErrorReceiver);
	}

	private final BroadcastReceiver loadErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!inErrorState) {
				SnackbarBuilder.forFragment(LinesListFragment.this).setErrorText(R.string.lines_loading_error).show();
				inErrorState = true;
				// Shows the list, or its empty text, since no data will arrive for this attempt.
				setListShown(true);
			}
		}
	};

	@Override
	public Loader<List<LineDetails>> onCreateLoader(int id, Bundle args) {
		return new LinesLoader(getContext());
	}

	@Override
	public void onLoaderReset(Loader<List<LineDetails>> loader) {
		adapter.setLines(null);
	}

	@Override
	public void onLoadFinished(Loader<List<LineDetails>> loader, List<LineDetails> data) {
		adapter.setLines(data);
		// The error flag is cleared only when the loader reports a pending refresh; the cast holds
		// because onCreateLoader returns a LinesLoader.
		if (inErrorState && ((LinesLoader) loader).isRefreshPending()) {
			inErrorState = false;
		}
		setListShown(true);
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		// Positions map one-to-one onto the adapter's lines, since this list adds no header rows.
		LineDetails lineDetails = adapter.getLine(position);

		// Open the line directions dialog
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// The dialog is skipped once the manager has saved its state, when fragment transactions
		// can no longer be committed normally.
		if (!fragmentManager.isStateSaved()) {
			LineSelectionDialogFragment.newInstance(lineDetails).showLineSelection(fragmentManager);
		}
	}

	private static class LinesListAdapter extends BaseAdapter implements SectionIndexer {

		private final LayoutInflater inflater;
		private final int logoSize;
		private List<LineDetails> lines;
		// Sections data used by the SectionIndexer implementation
		private static final String[] sectionLabels = {
				"#",
				"1#",
				"2#",
				"3#",
				"4#",
				"5#",
				"6#",
				"7#",
				"8#",
				"9#",
				"N0#",
				"N1#"
		};
		/**
		 * Cached start position for each label in sectionLabels; -1 means not computed yet.
		 */
		private final int[] sectionStarts = new int[sectionLabels.length];

		public LinesListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			logoSize = context.getResources().getDimensionPixelSize(R.dimen.list_line_logo_size);
			Arrays.fill(sectionStarts, -1);
		}

		public LineDetails getLine(int position) {
			return lines.get(position);
		}

		public void setLines(List<LineDetails> lines) {
			// Setting the same list instance again does nothing. A different list, including null,
			// clears the section cache and refreshes the views.
			if (this.lines != lines) {
				this.lines = lines;
				// Lazily computed section positions will need to be recomputed
				Arrays.fill(sectionStarts, -1);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return lines == null ? 0 : lines.size();
		}

		@Override
		public Object getItem(int position) {
			return getLine(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position is used as the id, so ids do not follow a line when the list changes.
			return position;
		}

		/**
		 * Binary search for the first position between low (inclusive) and high (exclusive)
		 * whose line number divided by 10 is not lower than the key.
		 *
		 * @param list The list to be searched.
		 * @param low  The lower bound of the search.
		 * @param high The upper bound of the search.
		 * @param key  The section key to be searched.
		 * @return The first matching position, or high if there is none.
		 */
		private static int binarySearchSection(List<LineDetails> list, int low, int high, int key) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows int. For
			// line numbers 1, 5, 12, 15, 20 (keys 0, 0, 1, 1, 2) and key 1, mid 2 matches, so high
			// becomes 2 and mid 1. Key 0 is below 1, so low becomes 2 and reaches high, and 2 is
			// returned. The search expects lines ordered by number.
			int mid = (low + high) >>> 1;
			while (mid < high) {
				int section = list.get(mid).getLine().getNumber() / 10;
				if (section != key) {
					if (section < key) {
						low = mid + 1;
						if (low >= high) {
							return high;
						}
					} else {
						high = mid;
					}
				} else {
					// Check if we cannot go further
					if (low == mid) {
						return mid;
					}
					// Set the high boundary
					high = mid;
				}
				// Update the mid point
				mid = (low + high) >>> 1;
			}
			return mid;
		}

		/**
		 * Maps a number/10 key to a label index. Keys 0 to 9 stay unchanged, 10 to 19 go to 9, 20
		 * goes to 10, 21 goes to 11, and 22 or more go to 11; for example, 15 gives 9 and 35 gives
		 * 11.
		 */
		private static int toSectionIndex(int section) {
			if (section >= 10) {
				switch (section) {
					case 20:
					case 21:
						return section - 10;
					default:
						return section < 20 ? 9 : 11;
				}
			}
			return section;
		}

		/**
		 * Indices below 10 give the same key; 10 gives 20 and 11 gives 21.
		 */
		private static int toSectionKey(int section) {
			// reverse of the above method
			return section >= 10 ? section + 10 : section;
		}

		@Override
		public int getPositionForSection(int section) {
			int count;
			// Bounds check
			if (section < 0) {
				return 0;
			}
			if (section >= sectionLabels.length) {
				section = sectionLabels.length - 1;
			}
			// count first holds the previous section's cached start, then the list size.
			int start = sectionStarts[section];
			if (start == -1) {
				// Not computed yet
				if (section > 0 && (count = sectionStarts[section - 1]) != -1) {
					// Search the section between the previous known start, and the end of the list
					start = count;
				} else {
					// Search the whole list
					start = 0;
				}
				count = lines.size();
				// When a section has no line, the search returns the next section's start or the
				// list size, and that value is cached too.
				start = binarySearchSection(lines, start, count, toSectionKey(section));
				sectionStarts[section] = start;
			}
			return start;
		}

		@Override
		public int getSectionForPosition(int position) {
			return toSectionIndex(getLine(position).getLine().getNumber() / 10);
		}

		@Override
		public Object[] getSections() {
			// Returns the shared static array itself, not a copy.
			return sectionLabels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LineItemViewHolder h;
			// A new row is inflated only when there is no recycled view; its holder is stored in
			// the tag and reused afterwards.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_line, parent, false);
				h = new LineItemViewHolder(convertView, logoSize);
				convertView.setTag(h);
			} else {
				h = (LineItemViewHolder) convertView.getTag();
			}
			LineDetails lineDetails = getLine(position);

			h.bind(lineDetails);
			return convertView;
		}

		static class LineItemViewHolder {

			LineLogoDrawable logoDrawable;
			TextView name;

			public LineItemViewHolder(View view, int logoSize) {
				// Prepare the line logo drawable, displayed next to the text
				logoDrawable = new LineLogoDrawable(view.getResources());
				logoDrawable.setIconSize(logoSize);
				name = (TextView) view.findViewById(R.id.line_text);
				// The relative variant places the logo at the start edge, which is the left in
				// left-to-right layouts and the right in right-to-left ones.
				TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(name, logoDrawable, null, null, null);
			}

			public void bind(LineDetails lineDetails) {
				Line line = lineDetails.getLine();
				LineRoute[] routes = lineDetails.getRoutes();
				// Bind the line data to the logo drawable
				logoDrawable.setLine(line);
				// Expects at least two routes per line and shows the first two names on separate
				// lines.
				name.setText(String.format("%1$s\n%2$s", routes[0].getName(), routes[1].getName()));
				// The description reads the line, then both route names separated by a comma.
				name.setContentDescription(String.format("%1$s %2$s, %3$s", line.toString(), routes[0].getName(), routes[1].getName()));
			}

		}

	}

}
