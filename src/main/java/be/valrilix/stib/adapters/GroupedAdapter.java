package be.valrilix.stib.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

/**
 * A flat list in which group headers use view type 0 and children use view type 1.
 */
public abstract class GroupedAdapter<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	static final int[] EMPTY = {};

	// Positions of the group headers. All group headers share the same view type
	int[] groupPositions = EMPTY;

	@Override
	public int getItemViewType(int position) {
		// Use binary search to determine if this is a group or a regular position
		return Arrays.binarySearch(groupPositions, position) < 0 ? 1 : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return viewType == 1 ? createChildViewHolder(parent, viewType) : createGroupViewHolder(parent, viewType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Holders are cast by their view type, so the type returned by getItemViewType(int) decides which bind
		// method runs.
		if (holder.getItemViewType() == 1) {
			bindChildViewHolder((CVH) holder, position);
		} else {
			bindGroupViewHolder((GVH) holder, position);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
		if (holder.getItemViewType() == 1) {
			bindChildViewHolderWithPayloads((CVH) holder, position, payloads);
		} else {
			bindGroupViewHolderWithPayloads((GVH) holder, position, payloads);
		}
	}

	public abstract GVH createGroupViewHolder(ViewGroup parent, int viewType);

	public abstract void bindGroupViewHolder(GVH holder, int position);

	public void bindGroupViewHolderWithPayloads(GVH holder, int position, List<Object> payloads) {
		bindGroupViewHolder(holder, position);
	}

	public abstract CVH createChildViewHolder(ViewGroup parent, int viewType);

	public abstract void bindChildViewHolder(CVH holder, int position);

	public void bindChildViewHolderWithPayloads(CVH holder, int position, List<Object> payloads) {
		bindChildViewHolder(holder, position);
	}

	public int[] getGroupPositions() {
		return groupPositions;
	}
}
