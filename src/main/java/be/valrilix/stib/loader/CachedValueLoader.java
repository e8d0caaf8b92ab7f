/*
 * Caches the last delivered value, including null, in value. Each start re-delivers a non-null
 * value and loads in the background if content changed or nothing is cached; reset drops the
 * value.
 */
package be.valrilix.stib.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class CachedValueLoader<T> extends AsyncTaskLoader<T> {

    protected T value;

    public CachedValueLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        // The value is stored even while stopped, so the next start can deliver it.
        value = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (value != null) {
            deliverResult(value);
        }
        if (takeContentChanged() || value == null) {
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
        value = null;
    }
}
