/*
 * Holds nearby halts with their lines and nearby route stops as two public lists.
 */
package be.valrilix.stib.model;

import java.util.Collections;
import java.util.List;

public class NearbyResult {

    /**
     * Shared empty result backed by immutable empty lists.
     */
    public static final NearbyResult EMPTY = new NearbyResult(Collections.<HaltLines>emptyList(), Collections.<RouteStop>emptyList());

    public final List<HaltLines> stops;
    public final List<RouteStop> connections;

    public NearbyResult(List<HaltLines> stops, List<RouteStop> connections) {
        this.stops = stops;
        this.connections = connections;
    }
}
