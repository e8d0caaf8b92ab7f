/*
 * Reports whether one (line, direction, halt) triple is bookmarked, read from LocalDatabase in the
 * background. A local broadcast receiver, registered in the constructor and unregistered only in
 * onReset, hears add and remove bookmark actions and pushes the new status straight to clients.
 * The last status is kept in bookmarked so a restart re-delivers it without another database read.
 */
package be.valrilix.stib.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import be.valrilix.stib.bookmark.LocalDatabase;

public class BookmarkStatusLoader extends AsyncTaskLoader<Boolean> {

    final int lineId, direction, haltId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            // Broadcasts for any other triple are ignored. The ADD_BOOKMARK action means true, and
            // the only other registered action means false.
            if (b.getInt("line_id") == lineId && b.getInt("direction") == direction && b.getInt("halt_id") == haltId) {
                updateBookmark("be.valrilix.stib.action.ADD_BOOKMARK".equals(intent.getAction()));
            }
        }
    };
    private Boolean bookmarked;

    public BookmarkStatusLoader(Context context, int lineId, int direction, int haltId) {
        super(context);
        this.lineId = lineId;
        this.direction = direction;
        this.haltId = haltId;
        IntentFilter filter = new IntentFilter("be.valrilix.stib.action.ADD_BOOKMARK");
        filter.addAction("be.valrilix.stib.action.REMOVE_BOOKMARK");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    void updateBookmark(Boolean bookmarked) {
        if (isStarted()) {
            // Cancelling first keeps a database read that is still running from finishing after
            // the broadcast and overwriting the newer status.
            cancelLoad();
        }
        deliverBookmark(bookmarked);
    }

    public void deliverBookmark(Boolean bookmarked) {
        // The status is stored even while stopped, so onStartLoading can deliver it later without
        // a reload.
        this.bookmarked = bookmarked;
        if (isStarted()) {
            super.deliverResult(bookmarked);
        }
    }

    @Override
    public void deliverResult(Boolean data) {
        deliverBookmark(data);
    }

    @Override
    public Boolean loadInBackground() {
        return loadBookmark();
    }

    @Override
    protected void onStartLoading() {
        // Any cached status is delivered as is; only a null status starts a background read.
        if (bookmarked != null) {
            super.deliverResult(bookmarked);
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
        onStopLoading();
        // Clearing the status makes the next start read the database again.
        bookmarked = null;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    public Boolean loadBookmark() {
        return LocalDatabase.getInstance().isBookmarked(lineId, direction, haltId);
    }
}
