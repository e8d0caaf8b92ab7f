package be.valrilix.stib.loader;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Abstract Loader that can automatically refresh its data
 */
public abstract class RefreshingLoader<T> extends AsyncTaskLoader<T> {

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Runs the content-change path once the refresh delay has passed.
            onContentChanged();
        }
    };
    private final Handler handler = new Handler();
    private boolean refreshPending;

    public RefreshingLoader(Context context) {
        super(context);
    }

    @Override
    protected void onForceLoad() {
        // Cancel the pending refresh, a load is starting now
        handler.removeCallbacks(refreshTask);
        super.onForceLoad();
    }

    @Override
    public void deliverResult(T data) {
        // A null result is never delivered and schedules no refresh.
        if (isStarted() && data != null) {
            long refreshDelay = getRefreshDelay();
            // A delay of zero or less means the data is already expired, so a new load starts at
            // once instead of posting a task.
            refreshPending = refreshDelay > 0L;
            super.deliverResult(data);
            if (refreshPending) {
                handler.postDelayed(refreshTask, refreshDelay);
            } else {
                forceLoad();
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // If we have a cached result, deliver it
        T cachedValue = loadCachedResult();
        if (cachedValue != null) {
            // The cached value goes through the same delivery path, so it also schedules the next
            // refresh.
            deliverResult(cachedValue);
        } else {
            forceLoad();
        }
    }

    /**
     * @return The delay before the next refresh. A value of zero or less reloads immediately.
     */
    protected abstract long getRefreshDelay();

    /**
     * @return The cached result, null if there is none.
     */
    protected abstract T loadCachedResult();

    @Override
    protected void onStopLoading() {
        // Remove pending refresh tasks
        handler.removeCallbacks(refreshTask);
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

}
