package be.valrilix.stib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Traffic disruption.
 */
public class Disruption {
	private RouteStop kind;
	private String title;
	/**
	 * Stored as a raw long; the unit is set by whoever calls setDate.
	 */
	private long date;
	/**
	 * Final and returned directly, so callers change the affected routes through getRoutes rather
	 * than through a setter.
	 */
	private final List<LineRoute2> routes = new ArrayList<LineRoute2>();

	/**
	 * Gets the kind.
	 * 
	 * @return
	 */
	public RouteStop getKind() {
		return kind;
	}

	/**
	 * Sets the disruption date.
	 * 
	 * @param date
	 */
	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Sets the kind.
	 * 
	 * @param kind
	 */
	public void setKind(RouteStop kind) {
		this.kind = kind;
	}

	/**
	 * Sets the title.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets the title.
	 * 
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the list of affected {@link LineRoute2}.
	 * 
	 * @return
	 */
	public List<LineRoute2> getRoutes() {
		return routes;
	}

	/**
	 * Gets the disruption date.
	 * 
	 * @return
	 */
	public long getDate() {
		return date;
	}
}
