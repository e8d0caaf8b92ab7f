/*
 * Replaces the sectioned data by diffing old and new flattened layouts with DiffUtil. This yields
 * per-row insert, remove, move and change notifications instead of a full refresh. Each layout is
 * a sorted array of header positions plus the group list. The inner callback maps a flat position
 * to a header or to a child of a group by binary search over that array. Subclasses define group
 * identity and child content equality, and the children of a group come from getChildren.
 */
package be.valrilix.stib.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public abstract class DiffSectionedAdapter<G, C, GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends SectionedAdapter<G, C, GVH, CVH> {

    /**
     * Passed to calculateDiff; true makes DiffUtil also detect moved rows, at extra cost.
     */
    private boolean detectMoves;

    public DiffSectionedAdapter() {
        this.detectMoves = true;
    }

    @Override
    protected void setData(int[] positions, List<G> groups, int itemCount) {
        // Built before the fields are overwritten so it captures the old positions, groups and
        // count.
        DiffCallback diffCallback = new DiffCallback(groupPositions, this.groups, this.itemCount,
                positions, groups, itemCount);
        android.support.v7.util.DiffUtil.DiffResult diffResult = android.support.v7.util.DiffUtil.calculateDiff(diffCallback, detectMoves);
        // New data is installed after diffing but before dispatch, so the adapter already reports
        // the new layout when RecyclerView handles the notifications.
        groupPositions = positions;
        this.groups = groups;
        this.itemCount = itemCount;
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Compares two groups; also used as the content check of group rows.
     */
    public abstract boolean areItemsTheSame(G item1, G item2);

    /**
     * Compares the contents of two child items.
     */
    public abstract boolean areContentsTheSame(C item1, C item2);

    private class DiffCallback extends android.support.v7.util.DiffUtil.Callback {
        private final int[] oldPositions, newPositions;
        private final List<G> oldList, newList;
        private final int oldSize, newSize;

        DiffCallback(int[] oldPositions, List<G> oldList, int oldSize, int[] newPositions, List<G> newList, int newSize) {
            this.oldPositions = oldPositions;
            this.oldList = oldList;
            this.oldSize = oldSize;
            this.newPositions = newPositions;
            this.newList = newList;
            this.newSize = newSize;
        }

        @Override
        public int getOldListSize() {
            return oldSize;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Both position arrays must be sorted ascending; a non-negative result means the row
            // is a group header.
            int oldIndex = Arrays.binarySearch(oldPositions, oldItemPosition);
            int newIndex = Arrays.binarySearch(newPositions, newItemPosition);
            boolean oldItemIsChild = oldIndex < 0;
            boolean newItemIsChild = newIndex < 0;
            // A header and a child row are never treated as the same item.
            if (oldItemIsChild == newItemIsChild) {
                if (oldItemIsChild) {
                    // ~index is the insertion point; one less is the owning group. With headers
                    // [0,3,7], position 5 gives -3, then ~(-3)-1 = 1, the group at 3, and child
                    // offset 5-3-1 = 1.
                    oldIndex = ~oldIndex - 1;
                    newIndex = ~newIndex - 1;
                    G oldJob = oldList.get(oldIndex);
                    G newJob = newList.get(newIndex);
                    // Children match only when their groups are equal and the children at the
                    // computed offsets are equal.
                    return oldJob.equals(newJob) && getChildren(oldJob).get(oldItemPosition - oldPositions[oldIndex] - 1)
                            .equals(getChildren(newJob).get(newItemPosition - newPositions[newIndex] - 1));
                } else {
                    return oldList.get(oldIndex).equals(newList.get(newIndex));
                }
            }
            return false;
        }

        @Override
        public int getNewListSize() {
            return newSize;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            int oldIndex = Arrays.binarySearch(oldPositions, oldItemPosition);
            int newIndex = Arrays.binarySearch(newPositions, newItemPosition);
            boolean oldItemIsChild = oldIndex < 0;
            // DiffUtil only asks this for pairs that areItemsTheSame accepted, so both rows are
            // the same kind and newIndex needs the same adjustment.
            if (oldItemIsChild) {
                oldIndex = ~oldIndex - 1;
                newIndex = ~newIndex - 1;
                return DiffSectionedAdapter.this.areContentsTheSame(getChildren(oldList.get(oldIndex)).get(oldItemPosition - oldPositions[oldIndex] - 1),
                        getChildren(newList.get(newIndex)).get(newItemPosition - newPositions[newIndex] - 1));
            } else {
                // Group rows reuse the identity check, so a header that matched is always reported
                // as unchanged.
                return DiffSectionedAdapter.this.areItemsTheSame(oldList.get(oldIndex), newList.get(newIndex));
            }
        }
    }
}
