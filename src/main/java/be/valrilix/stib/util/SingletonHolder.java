package be.valrilix.stib.util;

/**
 * Lazily creates a single instance, using double-checked locking.
 * @param <T> Type of the singleton class.
 * @param <A> Type of data that will be passed as creation parameter.
 */
public abstract class SingletonHolder<T, A> {
	
	private volatile T instance;

	/**
	 * The volatile read lets the fast path skip locking once created. creationData is used only by
	 * the first call; later arguments are ignored.
	 */
	T getInstance(A creationData) {
		T result = this.instance;
		if (result == null) {
			synchronized (this) {
				if ((result = this.instance) == null) {
					this.instance = result = create(creationData);
				}
			}
		}
		return result;
	}
	
	protected abstract T create(A creationData);

}
