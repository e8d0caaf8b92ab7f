package be.valrilix.stib.model;

/**
 * Link between two different halts.
 */
public class StopLink {
	/**
	 * Only the target stop takes part in equals and hashCode; the previous stop and the presence
	 * flag do not.
	 */
	private Halt stop;
	private Halt previous;
	private boolean present;

	/**
	 * Gets the target stop.
	 * 
	 * @return
	 */
	public Halt getStop() {
		return stop;
	}

	/**
	 * Sets the target stop.
	 * 
	 * @param stop
	 */
	public void setStop(Halt stop) {
		this.stop = stop;
	}

	/**
	 * Sets whether or not a vehicle is present at the target stop.
	 * 
	 * @param present
	 */
	public void setPresent(boolean present) {
		this.present = present;
	}

	/**
	 * Gets the previous stop.
	 * 
	 * @return
	 */
	public Halt getPrevious() {
		return previous;
	}

	/**
	 * Sets the previous stop.
	 * 
	 * @param previous
	 */
	public void setPrevious(Halt previous) {
		this.previous = previous;
	}

	/**
	 * Gets whether or not a vehicle is present at the target stop.
	 * 
	 * @return
	 */
	public boolean isPresent() {
		return present;
	}

	/**
	 * Compares a StopLink to another instance.
	 * 
	 * @return true, if target stops are equal.
	 */
	@Override
	public boolean equals(Object o) {
		// Casts without a type check, so comparing with a non-StopLink throws ClassCastException;
		// a null target stop throws NullPointerException.
		return o != null && stop.equals(((StopLink) o).stop);
	}

	/**
	 * Kept consistent with equals: hashes the target stop alone.
	 */
	@Override
	public int hashCode() {
		return stop.hashCode();
	}
}
