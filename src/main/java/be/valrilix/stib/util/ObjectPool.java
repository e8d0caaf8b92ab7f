/*
 * Fixed-capacity stack of reusable objects: release pushes an object onto the array and acquire
 * pops the most recently released one, returning null when the pool is empty. Nothing here is
 * synchronized, so callers must guard shared use with their own lock.
 */
package be.valrilix.stib.util;

import android.support.v4.util.Pools;

/** Simple object pool to cache unused items */
public class ObjectPool<T> implements Pools.Pool<T> {

    private final Object[] items;
    private int size;

    public ObjectPool(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        items = new Object[maxSize];
    }

    @Override
    @SuppressWarnings("unchecked")
    public T acquire() {
        T instance = null;
        if (size > 0) {
            final int lastPooledIndex = size - 1;
            instance = (T) items[lastPooledIndex];
            // The slot is cleared so the pool holds no reference to an object it has handed out.
            items[lastPooledIndex] = null;
            --size;
        }
        return instance;
    }

    @Override
    public boolean release(T instance) {
        boolean result = false;
        // When the pool is full, the instance is not kept and false is returned.
        if (size < items.length) {
            items[size] = instance;
            ++size;
            result = true;
        }
        return result;
    }
}
