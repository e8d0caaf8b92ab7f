/*
 * Loads waiting times for one line, direction and halt on a background thread and keeps them fresh
 * without being asked. The constructor seeds the result from DataRepository's cache and registers
 * a local receiver, so cache updates broadcast elsewhere reach the loader without a new load.
 * Every result delivered while started schedules the next refresh on the handler: a retry after 15
 * seconds when there is no data, otherwise when DataRepository's time-to-live runs out. Stopping
 * cancels that refresh; reset also clears the result and unregisters the receiver, which stays
 * active from construction until then.
 */
package be.valrilix.stib.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.WaitingTimes;

public class WaitingTimesLoader extends AsyncTaskLoader<WaitingTimes> {

    /**
     * Last result seen, from the cache, a load or a broadcast; onStartLoading reuses it when fresh
     * and the receiver compares new data against it.
     */
    WaitingTimes waitingTimes;
    /**
     * Built with the no-argument constructor, so refreshTask runs on the Looper of the thread that
     * creates the loader.
     */
    final Handler handler = new Handler();
    final int lineId;
    final int direction;
    final int haltId;
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            forceLoad();
        }
    };
    private final BroadcastReceiver waitingTimesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to -1, 0 and -1, so a broadcast lacking a key only matches a
            // loader built with that same value.
            Bundle extras = intent.getExtras();
            // Check that the broadcasted data is appropriate
            if (extras.getInt("line_id", -1) == lineId &&
                    extras.getInt("direction", 0) == direction &&
                    extras.getInt("halt_id", -1) == haltId) {
                // Get up-to-date data from cache
                WaitingTimes updatedWaitingTimes = DataRepository.getCachedWaitingTimes(lineId, direction, haltId);
                // The check is by reference, so a broadcast for the instance already held delivers
                // nothing; removing the pending refresh first stops deliverResult from leaving two
                // refreshes queued.
                if (updatedWaitingTimes != null && updatedWaitingTimes != waitingTimes) {
                    // Deliver the new result
                    handler.removeCallbacks(refreshTask);
                    deliverResult(updatedWaitingTimes);
                }
            }
        }
    };

    public WaitingTimesLoader(Context context, int lineId, int direction, int haltId) {
        super(context);
        this.lineId = lineId;
        this.direction = direction;
        this.haltId = haltId;

        waitingTimes = DataRepository.getCachedWaitingTimes(lineId, direction, haltId);

        // Catch cache updates
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(waitingTimesReceiver, new IntentFilter("waiting_times_updated"));
    }

    @Override
    public void deliverResult(WaitingTimes waitingTimes) {
        // Kept even while stopped, so onStartLoading can later hand it out without loading again.
        this.waitingTimes = waitingTimes;

        // Deliver result
        if (isStarted()) {
            super.deliverResult(waitingTimes);

            // Pre-emptive update system
            if (waitingTimes == null) {
                // Try refreshing periodically
                handler.postDelayed(refreshTask, 15000);
            } else {
                // A negative time-to-live means the data has already expired: -500 triggers
                // forceLoad at once, while 30000 schedules a refresh thirty seconds later.
                long delay = DataRepository.getWaitingTimesTimeToLive(waitingTimes);
                if (delay < 0) {
                    // Data is already too old, refresh now
                    forceLoad();
                } else {
                    // Refresh when data becomes too old
                    handler.postDelayed(refreshTask, delay);
                }
            }
        }
    }

    /**
     * getDate() is compared with SystemClock.elapsedRealtime(), so it is read as a boot-relative
     * time; data 60000 ms old is delivered directly, data 130000 ms old causes forceLoad.
     */
    @Override
    protected void onStartLoading() {
        // Reuse data younger than two minutes
        if (waitingTimes != null && SystemClock.elapsedRealtime() < waitingTimes.getDate() + 120000L) {
            deliverResult(waitingTimes);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Removing the refresh too keeps a stopped loader from reloading itself through the
        // handler.
        cancelLoad();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
        waitingTimes = null;

        // Pairs with the registration in the constructor; after reset the loader no longer reacts
        // to cache updates.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(waitingTimesReceiver);
    }

    @Override
    public WaitingTimes loadInBackground() {
        Intent loadBroadcast = new Intent("be.valrilix.stib.loaders.WaitingTimesLoader.LOADING")
                .putExtra("line_id", lineId)
                .putExtra("direction", direction)
                .putExtra("halt_id", haltId)
                .putExtra("is_loading", true);
        // Listeners get is_loading true before the request and, from the finally block, false
        // after it, even when loading throws.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(loadBroadcast);
        try {
            return DataRepository.loadWaitingTimes(getContext(), lineId, direction, haltId);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed load yields null, which deliverResult answers by retrying after 15 seconds.
            return null;
        } finally {
            loadBroadcast = new Intent("be.valrilix.stib.loaders.WaitingTimesLoader.LOADING")
                    .putExtra("line_id", lineId)
                    .putExtra("direction", direction)
                    .putExtra("halt_id", haltId)
                    .putExtra("is_loading", false);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(loadBroadcast);
        }
    }
}
