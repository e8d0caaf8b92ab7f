/*
 * Presents a flat list as groups: consecutive items that areItemsTheSame accepts form one group,
 * and a header row is inserted before each run. setItems computes the header positions, and
 * getItem maps any flat position back to the list index.
 */
package be.valrilix.stib.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public abstract class ListGroupedAdapter<T, GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends GroupedAdapter<GVH, CVH> {

	List<T> items;

	@Override
	public int getItemCount() {
		// Each header adds one row on top of the items; a null list shows nothing.
		return items == null ? 0 : items.size() + groupPositions.length;
	}

	public void setItems(List<T> items) {
		// Compared by reference: passing the same list instance again, even if mutated, does
		// nothing.
		if (this.items != items) {
			int[] newPositions = EMPTY;
			if (items != null) {
				int itemCount = items.size();
				if (itemCount > 0) {
					newPositions = new int[itemCount];
					int j = 0;
					T oldItem = null;
					for (int i = 0; i < itemCount; i++) {
						T item = items.get(i);
						if (oldItem == null || !areItemsTheSame(oldItem, item)) {
							// A header goes at i plus the headers already placed, with j then
							// incremented: items A,A,B give headers at 0 and 3, so the rows are H
							// A A H B.
							newPositions[j] = i + j++;
						}
						oldItem = item;
					}
					if (j != itemCount) {
						// Remove unnecessary capacity
						int[] newTrimmedPositions = new int[j];
						System.arraycopy(newPositions, 0, newTrimmedPositions, 0, j);
						newPositions = newTrimmedPositions;
					}
				}
			}
			setPositionsAndItems(newPositions, items);
		}
	}

	protected void setPositionsAndItems(int[] positions, List<T> items) {
		groupPositions = positions;
		this.items = items;
		notifyDataSetChanged();
	}

	public abstract boolean areItemsTheSame(T item1, T item2);

	public T getItem(int position) {
		int index = Arrays.binarySearch(groupPositions, position);
		// A negative result encodes the insertion point, which is the number of group headers before this position.
		if (index < 0) {
			index = ~index;
		}
		// Headers [0,3] at position 4 give insertion point 2 and item index 2. A header position
		// such as 3 maps to 3-1 = 2, the first item of its group.
		return items.get(position - index);
	}

	public List<T> getItems() {
		return items;
	}
}
