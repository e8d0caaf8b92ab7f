/*
 * Flattens a list of groups into one run of adapter positions, where each group header is followed
 * by the children returned by getChildren. setGroups computes every header's position and the
 * total count. setData then stores them and refreshes the whole list. getGroup and getChild map a
 * flat position back by binary search over the ascending header positions.
 */
package be.valrilix.stib.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public abstract class SectionedAdapter<G, C, GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder>
		extends GroupedAdapter<GVH, CVH> {

	List<G> groups;
	int itemCount;

	/**
	 * Number of group headers and children together.
	 */
	@Override
	public int getItemCount() {
		return itemCount;
	}
	
	public abstract List<C> getChildren(G group);
	
	public void setGroups(List<G> newGroups) {
		// Passing the same list instance again returns at once without recomputing positions.
		if (groups == newGroups) {
			return;
		}
		
		// Compute the group positions
		int[] newGroupPositions = EMPTY;
		int newItemCount = 0;
		if (newGroups != null) {
			int groupCount = newGroups.size();
			if (groupCount > 0) {
				newGroupPositions = new int[groupCount];
				int currentPosition = 0;
				// For example, groups with 2 and 0 children give header positions [0,3] and a
				// count of 4.
				for (int i=0; i<groupCount; i++) {
					newGroupPositions[i] = currentPosition++;
					currentPosition += getChildren(newGroups.get(i)).size();
				}
				newItemCount = currentPosition;
			}
		}
		
		setData(newGroupPositions, newGroups, newItemCount);
	}
	
	protected void setData(int[] newGroupPositions, List<G> newGroups, int newItemCount) {
		groupPositions = newGroupPositions;
		groups = newGroups;
		itemCount = newItemCount;
		notifyDataSetChanged();
	}

	public G getGroup(int position) {
		int groupIndex = Arrays.binarySearch(groupPositions, position);
		if (groupIndex < 0) {
			// Take the index immediately below
			groupIndex = ~groupIndex - 1;
		}
		return groups.get(groupIndex);
	}

	public C getChild(int position) {
		int groupIndex = Arrays.binarySearch(groupPositions, position);
		if (groupIndex < 0) {
			// Take the index immediately below
			groupIndex = ~groupIndex - 1;
			final List<C> children = getChildren(groups.get(groupIndex));
			// For example, position 2 with headers [0,3] gives a search result of -2, so group 0
			// and child 2-0-1=1.
			int childIndex = position - groupPositions[groupIndex] - 1;
			return children.get(childIndex);
		}
		// A header position has no child, so null is returned.
		return null;
	}
	
}
