/*
 * Makes group headers span the full grid width and lays children out one cell each, using the
 * adapter's header positions.
 */
package be.valrilix.stib.adapters;

import android.support.v7.widget.GridLayoutManager;

import java.util.Arrays;

public class GroupSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

	private final GridLayoutManager layoutManager;
	private final GroupedAdapter<?, ?> adapter;

	public GroupSpanSizeLookup(GridLayoutManager layoutManager, GroupedAdapter<?, ?> adapter) {
		this.layoutManager = layoutManager;
		this.adapter = adapter;
	}

	@Override
	public int getSpanSize(int position) {
		return Arrays.binarySearch(adapter.groupPositions, position) < 0 ? 1 : layoutManager.getSpanCount();
	}

	@Override
	public int getSpanIndex(int position, int spanCount) {
		int index = Arrays.binarySearch(adapter.groupPositions, position);
		// Column is the child's offset within its group modulo spanCount, so each group restarts
		// at column 0: headers [0,5], spanCount 3, position 8 gives (8-5-1)%3 = 2.
		return index < 0 ? (position - adapter.groupPositions[~index - 1] - 1) % spanCount : 0;
	}
}
