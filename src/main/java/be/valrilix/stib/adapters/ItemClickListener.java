/*
 * Callback receiving the adapter position and stable id of a clicked row.
 */
package be.valrilix.stib.adapters;

public interface ItemClickListener {
	void onItemClick(int position, long itemId);
}
