package be.valrilix.stib.fragments;

/**
 * Provides the device location to its registered listeners.
 */
public interface LocationProvider {

	/**
	 * Adds a location listener.
	 *
	 * @param listener The listener to be added.
	 */
	void addListener(LocationListener listener);

	/**
	 * Removes a location listener.
	 *
	 * @param listener The listener to be removed
	 */
	void removeListener(LocationListener listener);

	/**
	 * Asks the LocationProvider to refresh the device location.
	 */
	void refresh();

}
