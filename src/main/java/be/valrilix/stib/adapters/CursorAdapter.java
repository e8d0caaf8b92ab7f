package be.valrilix.stib.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Base class to use a Cursor easily as a data source for RecyclerViews.
 *
 * @param <VH>
 *            The type of RecyclerView.ViewHolder to display items.
 */
public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private Cursor cursor;
	private int idColumn = -1;
	
	public CursorAdapter() {
		// Stable ids come from the mandatory _id column, so every cursor must provide one.
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	/**
	 * Swap in a new Cursor, returning the old Cursor. The returned old Cursor is not closed.
	 * @param newCursor
	 *            The new cursor to be used
	 * @return Returns the previously set Cursor, or null if there was not one. If the given new Cursor is the same instance is the previously set Cursor, null is also returned.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		// Swapping in the same cursor does nothing and returns null, so the caller must not close
		// what it got back.
		if (newCursor == cursor) {
			return null;
		}
		Cursor oldCursor = cursor;
		cursor = newCursor;
		if (newCursor != null) {
			// Throws if the new cursor has no _id column, before the adapter state is notified.
			idColumn = newCursor.getColumnIndexOrThrow("_id");
		} else {
			idColumn = -1;
		}
		notifyDataSetChanged();
		return oldCursor;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		if (cursor == null) {
			// onBindViewHolder moves the shared cursor, so subclasses get it already placed and
			// must not move or close it.
			throw new IllegalStateException("this should only be called when the cursor is not null");
		}
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		bindViewHolder(holder, cursor);
	}

	/**
	 * Called by {@link #onBindViewHolder(RecyclerView.ViewHolder, int)} to have the subclass populate the view at the specified position. Note that you shouldn't close the cursor yourself.
	 * @param holder
	 *            The ViewHolders which should be updated to represent the contents of the item at the given position in the data set.
	 * @param cursor
	 *            A cursor already placed to the correct location.
	 */
	public abstract void bindViewHolder(VH holder, Cursor cursor);

	@Override
	public long getItemId(int position) {
		// Moves the shared cursor as a side effect; a missing cursor or an out-of-range position
		// yields NO_ID.
		if (cursor != null && cursor.moveToPosition(position)) {
			return cursor.getLong(idColumn);
		}
		return RecyclerView.NO_ID;
	}
	
}
