package be.valrilix.stib.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.WaitingTime;
import be.valrilix.stib.widgets.CountdownTextView;
import be.valrilix.stib.widgets.RealTimeHeader;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter used to display waiting times/coming busses in a grouped list.
 *
 */
public class RealTimeAdapter extends ListGroupedAdapter {

	private final BroadcastReceiver loadingReceiver;
	private final LayoutInflater inflater;
	final ItemClickListener listener;
	boolean loading;
	final int logoSize;
	final int metadataTextSize;
	private CharSequence footerText;
	private final int lineId;
	
	final static Object PROGRESS_PAYLOAD = new Object();
	final static Object FOOTER_PAYLOAD = new Object();

	public RealTimeAdapter(Context context, final ItemClickListener listener, final int line, final int direction, final int halt) {
		inflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		logoSize = res.getDimensionPixelSize(R.dimen.list_line_logo_size);
		metadataTextSize = res.getDimensionPixelSize(R.dimen.real_time_metadata_text_size);
		this.listener = listener;
		this.lineId = line;
		
		loadingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Check if they are for the current line, halt and direction
				Bundle extras = intent.getExtras();
				// Extras are matched against the line, direction and halt captured at
				// construction, so loading broadcasts for any other stop are ignored.
				if (extras.getInt("line_id", -1) == line && extras.getInt("direction", 0) == direction
						&& extras.getInt("halt_id", -1) == halt) {
					loading = extras.getBoolean("is_loading", false);
					// Redraw the current progress drawable
					for (int position : getGroupPositions()) {
						// Only headers show the progress bar, so each group position gets a
						// PROGRESS_PAYLOAD partial rebind instead of a full rebind.
						notifyItemChanged(position, PROGRESS_PAYLOAD);
					}
				}
			}
		};
		// The receiver stays registered until unregisterReceiver is called; the owner must call it
		// or the adapter outlives its screen.
		LocalBroadcastManager.getInstance(context).registerReceiver(loadingReceiver, new IntentFilter("be.valrilix.stib.loaders.WaitingTimesLoader.LOADING"));
	}

	@Override
	public int getItemCount() {
		// The footer adds one row after the grouped items, but only when there is at least one
		// item; an empty list shows no footer.
		int count = super.getItemCount();
		if (count > 0 && footerText != null) {
			return count + 1;
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// The footer occupies the position just past the last grouped item, which is
		// super.getItemCount().
		if (footerText != null && position == super.getItemCount()) {
			// Footer view type
			return -1;
		}
		return super.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == -1) {
			return createFooter(parent, viewType);
		}
		return super.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// View type -1 marks the footer, so the footer path is taken before the grouped adapter
		// sees the holder.
		if (holder.getItemViewType() == -1) {
			bindFooter((FooterViewHolder) holder, position);
		} else {
			super.onBindViewHolder(holder, position);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
		if (holder.getItemViewType() == -1) {
			// The footer has no partial update, so any payload rebinds its whole text.
			bindFooter((FooterViewHolder) holder, position);
		} else {
			super.onBindViewHolder(holder, position, payloads);
		}
	}

	public void bindFooter(FooterViewHolder holder, int position) {
		holder.textView.setText(footerText);
		holder.textView.setContentDescription(footerText);
	}

	@Override
	public RecyclerView.ViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
		return createHeader(parent, viewType);
	}

	@Override
	public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
		return createItem(parent, viewType);
	}

	/**
	 * Shows whether the group contains the current line or not.
	 */
	@Override
	public void bindGroupViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHeader((HeaderViewHolder) holder, position);
	}

	@Override
	public void bindGroupViewHolderWithPayloads(RecyclerView.ViewHolder holder, int position, List payloads) {
		bindHeaderWithPayloads((HeaderViewHolder) holder, position, payloads);
	}

	public void bindHeader(HeaderViewHolder holder, int position) {
		WaitingTime route = (WaitingTime) getItem(position);
		// The group holding the current line gets no header text; every other group is labelled as
		// other lines.
		if (route.getLine().getNumber() == lineId) {
			holder.header.setText(null);
		} else {
			holder.header.setText(R.string.other_lines);
		}
		holder.header.setProgressBarVisible(loading);
	}

	public void bindHeaderWithPayloads(HeaderViewHolder holder, int position, List payloads) {
		// An empty payload list means a full rebind; a PROGRESS_PAYLOAD only toggles the progress
		// bar.
		if (payloads.isEmpty()) {
			bindHeader(holder, position);
		} else if (payloads.contains(PROGRESS_PAYLOAD)) {
			holder.header.setProgressBarVisible(loading);
		}
	}

	@Override
	public void bindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ItemViewHolder) holder, position);
	}

	@Override
	public void bindChildViewHolderWithPayloads(RecyclerView.ViewHolder holder, int position, List payloads) {
		bindItemWithPayloads((ItemViewHolder) holder, position, payloads);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		// Headers stop showing the progress bar
		if (holder instanceof HeaderViewHolder) {
			((HeaderViewHolder) holder).header.setProgressBarVisible(false);
		}
	}

	public void bindItem(ItemViewHolder holder, int position) {
		// Fill the text views in each line
		WaitingTime route = (WaitingTime) getItem(position);
		holder.bind(route.getLine(), route.getDestination(), route.getMessage(), route.getTrip());
		// A full bind sets the countdown without animation, so recycled rows do not animate from a
		// stale value.
		holder.updateCountdown(route.getMinutes(), false);
	}

	public void bindItemWithPayloads(ItemViewHolder holder, int position, List payloads) {
		if (payloads.isEmpty()) {
			bindItem(holder, position);
		} else {
			WaitingTime route = (WaitingTime) getItem(position);
			int flags = 0;
			int count = payloads.size();
			for (int i = 0; i < count; i++) {
				// Payloads from several diff passes can be queued for one row, so their bit flags
				// are merged. For example, 1 and 2 give 3, which updates both message and countdown.
				flags |= (Integer) payloads.get(i);
			}
			// 1: message changed, 2: minutes changed
			if ((flags & 1) != 0) {
				holder.bind(route.getLine(), route.getDestination(), route.getMessage(), route.getTrip());
			}
			if ((flags & 2) != 0) {
				holder.updateCountdown(route.getMinutes(), true);
			}
		}
	}

	public void setFooterText(CharSequence text) {
		// Compared by reference, so passing an equal but distinct CharSequence still refreshes the
		// footer.
		if (footerText != text) {
			boolean hadFooter = footerText != null;
			footerText = text;
			int count = super.getItemCount();
			// With no grouped items the footer is not shown, so no notification is due, whichever
			// text is set.
			if (count > 0) {
				if (text != null) {
					if (hadFooter) {
						// An existing footer row only changes its text; a new one is inserted, and
						// a null text removes it, always at index count.
						notifyItemChanged(count, FOOTER_PAYLOAD);
					} else {
						notifyItemInserted(count);
					}
				} else {
					notifyItemRemoved(count);
				}
			}
		}
	}
	
	@Override
	protected void setPositionsAndItems(int[] newGroupPositions, List newItems) {
		// Taken before the swap, so the footer can be inserted or removed when the list goes from
		// empty to non-empty or back.
		boolean hadItems = super.getItemCount() > 0;
		
		DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(groupPositions, items, newGroupPositions, newItems));
		// The fields are replaced after the diff is computed from the old ones and before
		// dispatch, so rebinds read the new data.
		groupPositions = newGroupPositions;
		items = newItems;
		result.dispatchUpdatesTo(this);
		
		// The diff only covers grouped rows; the footer row at the end is inserted or removed here
		// by hand.
		if (footerText != null) {
			// Update the footer status
			int count = super.getItemCount();
			if (count > 0) {
				if (!hadItems) {
					notifyItemInserted(count);
				}
			} else if (hadItems) {
				notifyItemRemoved(count);
			}
		}
	}
	
	private class DiffCallback extends DiffUtil.Callback {

		private final int[] oldOffsets;
		private final List<WaitingTime> oldItems;
		private final int[] newOffsets;
		private final List<WaitingTime> newItems;
		private final SimpleArrayMap<WaitingTime, Integer> prefixCache;
		
		DiffCallback(int[] oldOffsets, List<WaitingTime> oldItems, int[] newOffsets, List<WaitingTime> newItems) {
			this.oldOffsets = oldOffsets;
			this.oldItems = oldItems;
			this.newOffsets = newOffsets;
			this.newItems = newItems;
			if (oldItems != null && newItems != null) {
				// Sized to the smaller list; entries are keyed by the old item, so each old item's
				// overlap is computed only once per diff.
				prefixCache = new SimpleArrayMap<>(Math.min(oldItems.size(), newItems.size()));
			} else {
				prefixCache = null;
			}
		}
		
		/**
		 * Finds the smallest shift of the old times so that each remaining old time is not earlier
		 * than the new time at the same index. This measures how many departures have passed. For
		 * example, old {2,5,9} and new {4,8,12} give shift 1.
		 */
		private int computeOverlap(WaitingTime old, WaitingTime newList) {
			Integer cachedOverlap = prefixCache.get(old);
			if (cachedOverlap == null) {
				int[] o = old.getTimes();
				int[] n = newList.getTimes();
				// A shift never leaves more old times than there are new ones, so n[j] stays in
				// bounds.
				int overlap = Math.max(o.length - n.length, 0);
				for (; overlap < o.length; overlap++) {
					boolean found = true;
					for (int i = overlap, j = 0; i < o.length; i++, j++) {
						if (o[i] < n[j]) {
							found = false;
							break;
						}
					}
					if (found) {
						break;
					}
				}
				prefixCache.put(old, overlap);
				return overlap;
			} else {
				return cachedOverlap;
			}
		}

		@Override
		public int getOldListSize() {
			// Positions count one header per group plus all items, the same layout that the
			// offsets describe.
			return oldItems == null ? 0 : oldItems.size() + oldOffsets.length;
		}

		@Override
		public int getNewListSize() {
			return newItems == null ? 0 : newItems.size() + newOffsets.length;
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			// A non-negative index means the position is a header; otherwise ~index is the number
			// of headers before it.
			int oldIndex = Arrays.binarySearch(oldOffsets, oldItemPosition);
			int newIndex = Arrays.binarySearch(newOffsets, newItemPosition);
			boolean oldIsHeader = oldIndex >= 0;
			boolean newIsHeader = newIndex >= 0;
			if (oldIsHeader != newIsHeader) {
				// Header <-> item reject
				return false;
			}
			if (oldIsHeader) {
				// Two headers
				return isSameLine(oldItems.get(oldItemPosition - oldIndex), newItems.get(newItemPosition - newIndex));
			} else {
				// Two items
				oldIndex = ~oldIndex;
				newIndex = ~newIndex;
				WaitingTime old = oldItems.get(oldItemPosition - oldIndex);
				WaitingTime newList = newItems.get(newItemPosition - newIndex);
				// Same item only if equal and the drop in count matches the shift in times, so a
				// row stays matched while departures pass.
				return old.equals(newList) && (old.getCount() - newList.getCount() == computeOverlap(old, newList));
			}
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			int oldIndex = Arrays.binarySearch(oldOffsets, oldItemPosition);
			// Headers are only compared with headers, so a header here means both are headers, and
			// the content check has nothing more to compare.
			if (oldIndex >= 0) {
				// If they are both headers, then the contents are the same
				return true;
			}
			int newIndex = Arrays.binarySearch(newOffsets, newItemPosition);

			oldIndex = ~oldIndex;
			newIndex = ~newIndex;
			WaitingTime old = oldItems.get(oldItemPosition - oldIndex);
			WaitingTime newList = newItems.get(newItemPosition - newIndex);
			if (old.getMinutes() != newList.getMinutes()) {
				return false;
			}
			String oldMessage = old.getMessage();
			String newMessage = newList.getMessage();
			if (oldMessage == null) {
				return newMessage == null;
			} else {
				return oldMessage.equals(newMessage);
			}
		}
		
		@Override
		public Object getChangePayload(int oldItemPosition, int newItemPosition) {
			// Compute the payload if both items are not headers
			int oldIndex = Arrays.binarySearch(oldOffsets, oldItemPosition);
			if (oldIndex < 0) {
				int newIndex = Arrays.binarySearch(newOffsets, newItemPosition);
				oldIndex = ~oldIndex;
				newIndex = ~newIndex;
				WaitingTime old = oldItems.get(oldItemPosition - oldIndex);
				WaitingTime newList = newItems.get(newItemPosition - newIndex);
				int changes = 0;
				String oldMessage = old.getMessage();
				String newMessage = newList.getMessage();
				// Bit 1 is the message and bit 2 is the minutes; these bits must match the checks in
				// bindItemWithPayloads.
				if (oldMessage == null ? newMessage != null : !oldMessage.equals(newMessage)) {
					changes |= 1;
				}
				if (old.getMinutes() != newList.getMinutes()) {
					changes |= 2;
				}
				return changes;
			}
			return null;
		}

	}

	public boolean isSameLine(WaitingTime item1, WaitingTime item2) {
		// Groups match when both contain, or both lack, the current line; there are only two kinds
		// of group.
		return (item1.getLine().getNumber() == lineId) == (item2.getLine().getNumber() == lineId);
	}

	@Override
	public boolean areItemsTheSame(Object item1, Object item2) {
		return isSameLine((WaitingTime) item1, (WaitingTime) item2);
	}

	/**
	 * Create a ViewHolder associated with a header view.
	 * @param parent
	 *            The ViewGroup into which the new View will be added after it is bound to an adapter position.
	 * @return A new HeaderViewHolder that holds a View of the given view type.
	 */
	public HeaderViewHolder createHeader(ViewGroup parent, int viewType) {
		return new HeaderViewHolder(inflater.inflate(R.layout.header_real_time, parent, false));
	}

	/**
	 * Create a ViewHolder associated with a line view.
	 * @param parent
	 *            The ViewGroup into which the new View will be added after it is bound to an adapter position.
	 * @return A new ViewHolder that holds a View of the given view type.
	 */
	public ItemViewHolder createItem(ViewGroup parent, int viewType) {
		return new ItemViewHolder(inflater.inflate(R.layout.item_real_time, parent, false));
	}

	public FooterViewHolder createFooter(ViewGroup parent, int viewType) {
		return new FooterViewHolder(inflater.inflate(R.layout.footer_real_time, parent, false));
	}

	public void unregisterReceiver() {
		LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(loadingReceiver);
	}

	/**
	 * This class is the ViewHolder for headers. It saves reference to View in the layout to avoid view lookups in {@link RealTimeAdapter#bindHeader(HeaderViewHolder, int)}.
	 */
	static class HeaderViewHolder extends RecyclerView.ViewHolder {
		RealTimeHeader header;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			header = (RealTimeHeader) itemView.findViewById(R.id.real_time_header);
		}
	}

	/**
	 * This class is the ViewHolder for the footer. It saves reference to View in the layout to avoid view lookups in {@link RealTimeAdapter#bindFooter(FooterViewHolder, int)}.
	 */
	static class FooterViewHolder extends RecyclerView.ViewHolder {
		TextView textView;

		public FooterViewHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.real_time_footer);
			// The footer text is marked as a live region, so screen readers announce changes to
			// it.
			ViewCompat.setAccessibilityLiveRegion(textView, 1);
		}
	}

	/**
	 * This class is the ViewHolder for lines. It saves reference to View in the layout to avoid view lookups in {@link RealTimeAdapter#bindItem(ItemViewHolder, int)}. It also creates some objects only once.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView terminusName;
		CountdownTextView countdown;
		LineLogoDrawable logo;

		public ItemViewHolder(View itemView) {
			super(itemView);
			logo = new LineLogoDrawable(itemView.getResources());
			logo.setIconSize(logoSize);
			// Find the views and make the icon appear next to the text view
			terminusName = (TextView) itemView.findViewById(R.id.terminus_name);
			TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(terminusName, logo, null, null, null);
			countdown = (CountdownTextView) itemView.findViewById(R.id.time);
			
			if (listener != null) {
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The adapter position can be NO_POSITION while a layout is pending;
						// clicks in that state are dropped.
						int position = getAdapterPosition();
						if (position != RecyclerView.NO_POSITION) {
							listener.onItemClick(position, getItemId());
						}
					}
				});
			}
		}
		
		public void bind(Line line, String destination, String message, LineRoute route) {
			logo.setLine(line);
			CharSequence text;
			String contentDescription;
			if (TextUtils.isEmpty(message)) {
				text = destination;
				contentDescription = String.format("%1$s %2$s", line.toString(), destination);
			} else {
				SpannableString s = new SpannableString(destination + '\n' + message);
				// Only the message after the newline is shrunk to the metadata size; the destination
				// keeps the default size.
				s.setSpan(new AbsoluteSizeSpan(metadataTextSize), destination.length(), s.length(), 0);
				text = s;
				contentDescription = String.format("%1$s %2$s\n%3$s", line.toString(), destination, message);
			}
			terminusName.setText(text);
			terminusName.setContentDescription(contentDescription);
			// Rows without a trip route cannot be clicked.
			itemView.setClickable(route != null);
		}

		public void updateCountdown(int minutes, boolean animate) {
			countdown.setMinutes(minutes, animate);
		}
	}
}
