package be.valrilix.stib.loader;

import android.content.Context;
import android.os.Handler;
import android.support.v4.b.a_2;

/**
 * Abstract Loader that can automatically refresh its data
 */
public abstract class RefreshingLoader<T> extends a_2<T> {

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Runs the content-change path once the refresh delay has passed.
            y();
        }
    };
    private final Handler handler = new Handler();
    private boolean refreshPending;

    public RefreshingLoader(Context context) {
        super(context);
    }

    @Override
    protected void a() {
        // Cancel the pending refresh, a load is starting now
        handler.removeCallbacks(refreshTask);
        super.a();
    }

    @Override
    public void b(T data) {
        // A null result is never delivered and schedules no refresh.
        if (i() && data != null) {
            long refreshDelay = getRefreshDelay();
            // A delay of zero or less means the data is already expired, so a new load starts at
            // once instead of posting a task.
            refreshPending = refreshDelay > 0L;
            super.b(data);
            if (refreshPending) {
                handler.postDelayed(refreshTask, refreshDelay);
            } else {
                o();
            }
        }
    }

    @Override
    protected void m() {
        // If we have a cached result, deliver it
        T cachedValue = loadCachedResult();
        if (cachedValue != null) {
            // The cached value goes through the same delivery path, so it also schedules the next
            // refresh.
            b(cachedValue);
        } else {
            o();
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
    protected void q() {
        // Remove pending refresh tasks
        handler.removeCallbacks(refreshTask);
        n();
    }

    @Override
    protected void u() {
        super.u();
        q();
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

}
