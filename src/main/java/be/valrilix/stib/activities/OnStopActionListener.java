package be.valrilix.stib.activities;

import be.valrilix.stib.fragments.ItineraryStopsListener;

/**
 * Callback used to notify the parent activity of stop actions.
 */
public interface OnStopActionListener {

	/**
	 * Both callbacks receive the listener data of the stop concerned.
	 */
	void onStopSelected(ItineraryStopsListener data);

	void onStopRemoved(ItineraryStopsListener data);
}
