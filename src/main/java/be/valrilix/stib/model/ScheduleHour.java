package be.valrilix.stib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One timetable hour and its minute strings. A minute string may carry a note's indicator.
 */
public class ScheduleHour {

    private int hour;
    /**
     * Callers fill this list in place, since the hour has no setter for it.
     */
    private final List<String> minutes = new ArrayList<>();

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public List<String> getMinutes() {
        return minutes;
    }
}
