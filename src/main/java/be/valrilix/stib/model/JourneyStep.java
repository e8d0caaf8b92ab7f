package be.valrilix.stib.model;

import java.util.ArrayList;
import java.util.List;

public class JourneyStep {

    private int duration;
    /**
     * Callers fill this list in place, since the step has no setter for it.
     */
    private final List<String> instructions = new ArrayList<>();

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<String> getInstructions() {
        return instructions;
    }
}
