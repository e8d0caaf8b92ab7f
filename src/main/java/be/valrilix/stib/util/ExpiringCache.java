package be.valrilix.stib.util;

import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pools;

public class ExpiringCache<K, V> {

	private final LruCache<K, Entry<V>> map;
    final Pools.Pool<Entry<V>> pool;
	private long defaultLifeSpan;

    /**
     * Constructor for {@code ExpiringCache}.
     * @param maxSize Maximum number of entries to store. When reached, the least recently used entry will be removed.
     * @param defaultLifeSpan Default life span of an entry, in milliseconds.
     */
	public ExpiringCache(int maxSize, long defaultLifeSpan) {
		// The LRU counts entries, one unit each; the pool has the same capacity, so every removed
		// entry can be recycled.
		map = new LruCache<K, Entry<V>>(maxSize) {
            @Override
            protected void entryRemoved(boolean evicted, K key, Entry<V> oldValue, Entry<V> newValue) {
                // Recycle the Entry object to avoid memory churn.
                oldValue.value = null; // Clear reference to value
                // Called on eviction, removal and replacement alike. An Entry must therefore never
                // be reused while it is still in the map.
                pool.release(oldValue);
            }
        };
        // Assigned after the LruCache is built, but entryRemoved cannot fire until a put, so pool
        // is set by then.
        pool = new ObjectPool<>(maxSize);
		setDefaultLifeSpan(defaultLifeSpan);
	}

	/**
	 * Return an entry from the cache, if it hasn't expired, or null.
	 */
	public V get(K key) {
		synchronized (map) {
			Entry<V> entry = map.get(key);
			V result = null;
            if (entry != null) {
                // Expired entries are removed lazily, only when read; until then they still count
                // toward maxSize.
                if (SystemClock.elapsedRealtime() > entry.expiresAt) {
                    map.remove(key); // Expired. Remove the entry
                } else {
                    result = entry.value;
                }
            }
			return result;
		}
	}

	/**
	 * Remove all entries.
	 */
	public final void clear() {
		// -1 is below any size, so every entry is evicted and recycled.
		trimToSize(-1);
	}

    /**
     * Removes entries until the {@code size} of the cache is smaller than the given number.
     * @param size Maximum size
     */
	public void trimToSize(int size) {
		synchronized (map) {
			map.trimToSize(size);
		}
	}

	/**
	 * Sets the life span given to the cache's entries when using the {@link #put(K, V)} method.
	 * @param defaultLifeSpan Life span of entries in milliseconds.
	 */
	public void setDefaultLifeSpan(long defaultLifeSpan) {
		if (defaultLifeSpan < 0) {
			throw new IllegalArgumentException("defaultLifeSpan must be greater than or equal to zero");
		}
		this.defaultLifeSpan = defaultLifeSpan;
	}
	
	/**
	 * Stores the specified entry in the cache, using the default life span.
	 * @param key Key to store the entry with. Cannot be <code>null</code>.
     * @param value Value to store. Cannot be <code>null</code>.
	 */
	public void put(K key, V value) {
        put(key, value, defaultLifeSpan);
	}

	/**
	 * Stores the specified entry into the cache, with the associated life span.
	 * @param key Key to store the entry with. Cannot be <code>null</code>.
     * @param value Value to store. Cannot be <code>null</code>.
     * @param lifeSpan Life span of entry, in milliseconds.
	 * @see #setDefaultLifeSpan(long)
	 */
	public void put(K key, V value, long lifeSpan) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
		synchronized (map) {
            Entry<V> entry = pool.acquire();
            if (entry == null) {
                entry = new Entry<>();
            }
			// A life span of 0 means the entry never expires. Otherwise it is measured on the
			// monotonic clock, so it is unaffected by wall-clock changes.
			entry.expiresAt = (lifeSpan == 0) ? Long.MAX_VALUE // the entry will never expire
					: SystemClock.elapsedRealtime() + lifeSpan;
			entry.value = value;
			map.put(key, entry);
		}
	}

    /**
     * Removes an entry from the cache.
     * @param key Key of the entry.
     */
    public void remove(K key) {
        synchronized (map) {
            map.remove(key);
        }
    }
	
	static class Entry<V> {
		long expiresAt;
		V value;
	}

}
