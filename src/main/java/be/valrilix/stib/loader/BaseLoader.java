/*
 * Loads a value of type T in two stages: on start, loadValue runs synchronously on the starting
 * thread and any non-null result is delivered at once, then a background load follows if content
 * changed or loadValue returned null. Results are never cached here.
 */
package be.valrilix.stib.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class BaseLoader<T> extends AsyncTaskLoader<T> {

    public BaseLoader(Context context) {
        super(context);
    }

    protected abstract T loadValue();

    @Override
    public void deliverResult(T data) {
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        T value = loadValue();
        if (value != null) {
            deliverResult(value);
        }
        // takeContentChanged is the first operand, so every start consumes a pending change flag
        // even when the value is null.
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
    }
}
