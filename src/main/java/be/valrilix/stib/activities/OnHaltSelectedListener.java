package be.valrilix.stib.activities;

import be.valrilix.stib.model.RouteStop;

/**
 * Callback used as a communication path between a Fragment to its parent Activity.
 */
public interface OnHaltSelectedListener {

	/**
	 * Receives the stop the user picked; the activity decides how to show it.
	 */
	void onHaltSelected(RouteStop haltSelected);
}
