package be.valrilix.stib.model;

import java.util.Collections;
import java.util.List;

public class NearbyResult {

    /**
     * A shared empty result whose lists cannot be modified.
     */
    public static final NearbyResult EMPTY = new NearbyResult(Collections.<HaltLines>emptyList(), Collections.<RouteStop>emptyList());

    public final List<HaltLines> stops;
    public final List<RouteStop> passages;

    public NearbyResult(List<HaltLines> stops, List<RouteStop> leaving) {
        this.stops = stops;
        // The leaving list is exposed as passages.
        this.passages = leaving;
    }
}
