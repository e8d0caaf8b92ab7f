/*
 * Loads the non-search news cursor for a query in the background and reloads it when the news data
 * expires. Each forced load first sends null to clients, then the new cursor replaces and closes
 * the previous one. Every non-null delivery posts a delayed content change, which reloads at once
 * while started or marks the change for the next start.
 */
package be.valrilix.stib.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import be.valrilix.stib.api.DataRepository;

/**
 * Cursor loader that reloads its data when it expires.
 */
public class DelayedCursorLoader extends AsyncTaskLoader<Cursor> {

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            onContentChanged();
        }
    };
    private final Handler handler = new Handler();
    private final String query;
    private Cursor cursor;

    public DelayedCursorLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    protected void onForceLoad() {
        // A pending expiry refresh is dropped because a load is starting now; the next delivery
        // schedules a new one.
        handler.removeCallbacks(refreshTask);
        // The base delivery bypasses deliverCursor, so clients get null during the load while the
        // held cursor stays set and open.
        super.deliverResult(null);
        super.onForceLoad();
    }

    public void deliverCursor(Cursor cursor) {
        if (!isReset()) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;

            if (isStarted()) {
                super.deliverResult(cursor);
            }

            // If the data has an expiration date, schedule a reload in the future
            if (cursor != null) {
                // Example: an expiration 60000 ms ahead of now gives a 60000 ms delay; an
                // expiration already past gives zero or less, and the retry is posted after 300000
                // ms.
                long delay = DataRepository.getNewsExpiration(getContext()) - System.currentTimeMillis();
                if (delay > 0) {
                    // Schedule refresh when the data expires
                    handler.postDelayed(refreshTask, delay);
                } else {
                    // Already expired, try again later.
                    handler.postDelayed(refreshTask, 300000);  // 5 minutes
                }
            }

            // The old cursor is closed only after clients have the new one, and re-delivering the
            // same instance leaves it open.
            if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        } else {
            // After reset nobody will own this cursor, so it is closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCanceled(Cursor data) {
        // A cursor from a cancelled load never reaches clients and is closed.
        closeCursor(data);
    }

    public void closeCursor(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        deliverCursor(data);
    }

    @Override
    public Cursor loadInBackground() {
        return loadCursor();
    }

    @Override
    protected void onStartLoading() {
        // When cursor is null, short-circuiting leaves any pending content-change flag untaken.
        if (cursor != null && !takeContentChanged()) {
            super.deliverResult(cursor);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Removing the pending refresh keeps an expiry reload from firing after reset.
        handler.removeCallbacks(refreshTask);
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    public Cursor loadCursor() {
        Cursor cursor = null;
        // If getNewsCursor throws, cursor is still null and null is returned; if getCount throws,
        // the cursor obtained is closed first.
        try {
            cursor = DataRepository.getNewsCursor(getContext(), query, false);
            // Start the CursorWindow read.
            cursor.getCount();
        } catch (Exception e) {
            // On failure, the cursor obtained so far, if any, is closed and no cursor is returned
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

}
