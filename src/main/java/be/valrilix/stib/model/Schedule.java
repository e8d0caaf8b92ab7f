package be.valrilix.stib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Hours and notes of a stop's timetable; emptiness depends only on the hours.
 */
public class Schedule {
    /**
     * Both lists are final and the getters return them directly, so callers fill them in place.
     */
    private final List<ScheduleHour> hours = new ArrayList<>();
    private final List<ScheduleNote> notes = new ArrayList<>();

    public List<ScheduleHour> getHours() {
        return this.hours;
    }

    public List<ScheduleNote> getNotes() {
        return this.notes;
    }

    public boolean isEmpty() {
        // Only the hour count decides emptiness, so a schedule holding notes but no hours still
        // count as empty.
        return this.hours.size() == 0;
    }
}
