package be.valrilix.stib.model;

/**
 * One waiting time of a line towards a destination.
 */
public class WaitingTime {
	private Line line;
	private String destination;
	private LineRoute trip;
	private int count;
	private int[] times;
	private String message;
	/**
	 * Defaults to unknown; setMinutes clamps negatives, so the value is never below 0.
	 */
	private int minutes = Integer.MAX_VALUE;

	/**
	 * Gets the line.
	 * 
	 * @return
	 */
	public Line getLine() {
		return line;
	}

	/**
	 * Sets the minutes. Negative values are stored as 0.
	 * 
	 * @param minutes
	 */
	public void setMinutes(int minutes) {
		// -3 is stored as 0. Integer.MAX_VALUE passes through unchanged and keeps meaning unknown.
		this.minutes = Math.max(minutes, 0);
	}

	/**
	 * Sets the associated line route.
	 * 
	 * @param trip
	 */
	public void setTrip(LineRoute trip) {
		this.trip = trip;
	}

	/**
	 * Sets the line.
	 * 
	 * @param line
	 */
	public void setLine(Line line) {
		this.line = line;
	}

	/**
	 * Sets the destination.
	 * 
	 * @param destination
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Sets the times.
	 * 
	 * @param times
	 */
	public void setTimes(int[] times) {
		// The array is kept as given, so later writes to it show up here.
		this.times = times;
	}

	/**
	 * Gets the destination.
	 * 
	 * @return
	 */
	public String getDestination() {
		return destination;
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
	 * Sets the count.
	 * 
	 * @param count
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Gets the associated line route.
	 * 
	 * @return
	 */
	public LineRoute getTrip() {
		return trip;
	}

	/**
	 * Gets the minutes.
	 * 
	 * @return
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * Gets the count.
	 * 
	 * @return
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Compares a WaitingTime to another object.
	 * 
	 * @return true, if lines and destinations are equal.
	 */
	@Override
	public boolean equals(Object o) {
		// Casts before the null check, so a non-WaitingTime argument throws ClassCastException; a
		// null line throws NullPointerException.
		WaitingTime l = (WaitingTime) o;
		// Only line and destination count. Trip, count, times, message and minutes are ignored, so
		// two entries with different times but the same line and destination are equal.
		return l != null && line.equals(l.line) && (destination == null ? l.destination == null : destination.equals(l.destination));
	}

	/**
	 * Gets the times.
	 * 
	 * @return
	 */
	public int[] getTimes() {
		return times;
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
	 * Mixes the line hash with the destination hash by XOR; a null destination leaves the line
	 * hash unchanged, matching equals treating two null destinations as equal.
	 */
	@Override
	public int hashCode() {
		// Needs a non-null line, as equals does.
		int code = line.hashCode();
		if (destination != null) {
			code ^= destination.hashCode();
		}
		return code;
	}

}
