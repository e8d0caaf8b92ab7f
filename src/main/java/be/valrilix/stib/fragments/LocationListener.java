package be.valrilix.stib.fragments;

import be.valrilix.stib.model.LocationState;

/**
 * A listener to be notified of location changes.
 */
public interface LocationListener {

	/**
	 * Notifies this listener of the result of a location request.
	 *
	 * @param result The location result.
	 */
	void onLocationUpdated(LocationState result);

}
