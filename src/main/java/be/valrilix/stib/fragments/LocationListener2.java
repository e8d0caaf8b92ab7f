package be.valrilix.stib.fragments;

import be.valrilix.stib.model.LocationResult2;

/**
 * A listener to be notified of location changes.
 */
public interface LocationListener2 {

	/**
	 * Notifies this listener of the result of a location request.
	 *
	 * @param result The location result.
	 */
	void onLocationUpdated(LocationResult2 result);

}
