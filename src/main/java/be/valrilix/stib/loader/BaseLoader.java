package be.valrilix.stib.loader;

import android.content.Context;
import android.support.v4.b.a_2;

/**
 * Loader that shows a synchronous cached value first, then loads in the background.
 */
public abstract class BaseLoader<T> extends a_2<T> {

    public BaseLoader(Context context) {
        super(context);
    }

    protected abstract T loadValue();

    @Override
    public void b(T data) {
        if (i()) {
            super.b(data);
        }
    }

    @Override
    protected void m() {
        T value = loadValue();
        // A null cached value is not delivered; a background load then always starts.
        if (value != null) {
            b(value);
        }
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
    }
}
