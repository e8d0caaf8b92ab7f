package be.valrilix.stib.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that performs a cursor query in the background, and also monitors the query
 * to reperform it.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

    private final android.support.v4.content.Loader<Cursor>.ForceLoadContentObserver observer = new android.support.v4.content.Loader.ForceLoadContentObserver();

    private Cursor cursor;

    public AbstractCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor queryCursor();

    public Cursor loadCursor() {
        // Perform the query
        Cursor cursor = queryCursor();
        // A null query result is returned without monitoring.
        if (cursor != null) {
            // Start the CursorWindow read.
            cursor.getCount();
            // Monitor the query for later changes
            cursor.registerContentObserver(observer);
        }
        return cursor;
    }

    /**
     * Delivers a loaded cursor, or closes it if the loader was reset
     */
    public void deliverCursor(Cursor cursor) {
        if (!isReset()) {
            // The Loader has not been reset

            Cursor oldCursor = this.cursor;
            this.cursor = cursor;

            // If the Loader is in a started state, deliver the results to the clients
            if (isStarted()) {
                super.deliverResult(cursor);
            }

            // Close the old cursor if different from the delivered one
            if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        } else {
            // The Loader was reset, so we don't deliver the data to its clients.
            // Close the new cursor not in use anymore
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A canceled load releases its cursor
        closeCursor(cursor);
    }

    /**
     * Closes the cursor if it is still open, then reports a content change
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Also triggers a content change, so a cancelled load is followed by a new one.
        onContentChanged();
    }

    @Override
    public void deliverResult(Cursor data) {
        deliverCursor(data);
    }

    public Cursor loadInBackground() {
        return loadCursor();
    }

    @Override
    protected void onStartLoading() {
        // Deliver any previously loaded data if we have it
        if (cursor != null) {
            deliverCursor(cursor);
        }

        // Has something interesting in the configuration changed since we last loaded?
        // Or is there any data?
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancel pending load
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'cursor',
        // if needed.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
