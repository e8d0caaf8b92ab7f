package be.valrilix.stib.loader;

import android.content.Context;
import android.support.v4.b.a_2;

/**
 * Keeps the last delivered value and redelivers it on each start.
 */
public abstract class CachedValueLoader<T> extends a_2<T> {

    protected T value;

    public CachedValueLoader(Context context) {
        super(context);
    }

    @Override
    public void b(T data) {
        value = data;
        if (i()) {
            super.b(data);
        }
    }

    @Override
    protected void m() {
        if (value != null) {
            b(value);
        }
        // A load runs on start when content changed while stopped or when no value is held.
        if (v() || value == null) {
            o();
        }
    }

    @Override
    protected void q() {
        n();
    }

    @Override
    protected void u() {
        super.u();
        q();
        // Cleared so a reset loader starts loading from scratch.
        value = null;
    }
}
