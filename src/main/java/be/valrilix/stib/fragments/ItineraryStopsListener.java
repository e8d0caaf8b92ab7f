package be.valrilix.stib.fragments;

import be.valrilix.stib.model.StopLink;

import java.util.List;

/**
 * Receives the stop list for a route; a null list means no data and only clears the loading state.
 */
public interface ItineraryStopsListener {
	
	/**
	 * @param stops the stops that must be set on the displayer fragment
	 */
	void onStopsChanged(List<StopLink> stops);
}
