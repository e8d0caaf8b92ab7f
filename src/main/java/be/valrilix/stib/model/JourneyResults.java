package be.valrilix.stib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps and journeys of a route search; emptiness depends only on the steps.
 */
public class JourneyResults {
    private final List<JourneyStep> steps = new ArrayList<>();
    private final List<Journey> journeys = new ArrayList<>();

    public List<JourneyStep> getSteps() {
        return this.steps;
    }

    public List<Journey> getJourneys() {
        return this.journeys;
    }

    public boolean isEmpty() {
        // Only the step count decides emptiness, so results holding journeys but no steps still
        // count as empty.
        return this.steps.size() == 0;
    }
}
