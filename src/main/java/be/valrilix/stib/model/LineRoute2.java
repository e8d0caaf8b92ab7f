package be.valrilix.stib.model;

/**
 * Line and direction details.
 */
public class LineRoute2 {
	private Line line;
	private String name;
	private LineRoute trip;
	private int count;
	private int[] times;
	private String label;
	/**
	 * Defaults to no limit; setLimit clamps negatives, so the value is never below 0.
	 */
	private int limit = Integer.MAX_VALUE;

	/**
	 * Gets the line.
	 * 
	 * @return
	 */
	public Line getLine() {
		return line;
	}

	/**
	 * Sets the limit. Negative values are stored as 0.
	 * 
	 * @param limit
	 */
	public void setLimit(int limit) {
		this.limit = Math.max(limit, 0);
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
	 * Sets the route name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the times.
	 * 
	 * @param times
	 */
	public void setTimes(int[] times) {
		this.times = times;
	}

	/**
	 * Gets the route name.
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the label.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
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
	 * Gets the limit.
	 * 
	 * @return
	 */
	public int getLimit() {
		return limit;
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
	 * Compares a LineRoute2 to another object.
	 * 
	 * @return true, if line and route names are equal.
	 */
	@Override
	public boolean equals(Object o) {
		// Casts before the null check, so a non-LineRoute2 argument throws ClassCastException; a
		// null line throws NullPointerException.
		LineRoute2 l = (LineRoute2) o;
		return l != null && line.equals(l.line) && (name == null ? l.name == null : name.equals(l.name));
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
	 * Gets the label.
	 * 
	 * @return
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Mixes the line hash with the name hash by XOR; a null name leaves the line hash unchanged,
	 * matching equals treating two null names as equal.
	 */
	@Override
	public int hashCode() {
		int code = line.hashCode();
		if (name != null) {
			code ^= name.hashCode();
		}
		return code;
	}

}
