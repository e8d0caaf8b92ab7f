/*
 * Wraps a cursor so that its content observers learn of changes from local broadcasts instead of a
 * notification URI. The constructor registers a receiver for the given filter. Each intent that
 * shouldNotify accepts then dispatches a change to every observer added through
 * registerContentObserver. close drops both the observers and the receiver, so an instance keeps
 * receiving until closed.
 */
package be.valrilix.stib.bookmark;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastCursor extends CursorWrapper {

    final ContentObservable contentObservable = new ContentObservable();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Subclasses override shouldNotify to filter intents by their extras; the default
            // accepts every matching intent.
            if (shouldNotify(context, intent)) {
                contentObservable.dispatchChange(false);
            }
        }
    };
    private final LocalBroadcastManager localBroadcastManager;

    public BroadcastCursor(Cursor cursor, Context context, IntentFilter filter) {
        super(cursor);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Registration happens at construction, so the receiver stays active until close
        // unregisters it.
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    protected boolean shouldNotify(Context context, Intent intent) {
        return true;
    }

    @Override
    public void close() {
        super.close();
        contentObservable.unregisterAll();
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public Uri getNotificationUri() {
        // Changes come through broadcasts, so there is no URI to report, and setNotificationUri
        // refuses one.
        return null;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        contentObservable.registerObserver(observer);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        // cursor will unregister all observers when it closes
        if (!isClosed()) {
            contentObservable.unregisterObserver(observer);
        }
    }
}
