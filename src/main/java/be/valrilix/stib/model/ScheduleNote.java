/*
 * Timetable footnote: an indicator that marks minutes in the hour rows, and the destination it
 * stands for.
 */
package be.valrilix.stib.model;

public class ScheduleNote {

    private String indicator;
    private String destination;

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    @Override
    public String toString() {
        // Used as a note's row text; a null field is printed as "null".
        return String.format("%1$s - %2$s", this.indicator, this.destination);
    }
}
