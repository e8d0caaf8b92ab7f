package be.valrilix.stib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The waiting times at a stop.
 */
public class WaitingTimes {
	/**
	 * A stop, its message, a date and its waiting times, all filled through setters or the live
	 * list.
	 */
	private RouteStop stop;
	private String message;
	/**
	 * Stored as a raw long; the unit is set by whoever calls setDate.
	 */
	private long date;
	/**
	 * Final and returned directly, so callers change the waiting times through getWaitingTimes
	 * rather than through a setter.
	 */
	private final List<WaitingTime> waitingTimes = new ArrayList<WaitingTime>();

	/**
	 * Gets the stop.
	 * 
	 * @return
	 */
	public RouteStop getStop() {
		return stop;
	}

	/**
	 * Sets the date.
	 * 
	 * @param date
	 */
	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Sets the stop.
	 * 
	 * @param stop
	 */
	public void setStop(RouteStop stop) {
		this.stop = stop;
	}

	/**
	 * Sets the message.
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Gets the message.
	 * 
	 * @return
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the list of {@link WaitingTime}.
	 * 
	 * @return
	 */
	public List<WaitingTime> getWaitingTimes() {
		// Never null. It stays empty until callers add to the returned list.
		return waitingTimes;
	}

	/**
	 * Gets the date.
	 * 
	 * @return
	 */
	public long getDate() {
		// 0 until setDate is called.
		return date;
	}
}
