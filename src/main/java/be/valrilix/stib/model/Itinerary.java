/*
 * An ordered list of stop links with an optional message, plus copy() to make a read-only snapshot
 * of the stops.
 */
package be.valrilix.stib.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Itinerary {

    private final List<StopLink> items;
    private String message;
    private boolean readOnly;

    public Itinerary() {
        this.items = new ArrayList<>();
    }

    /**
     * Takes the given list as is; only copy() calls it.
     */
    private Itinerary(List<StopLink> items) {
        this.items = items;
    }

    public List<StopLink> getItems() {
        return this.items;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        // Read-only copies, and null or empty messages, both yield null.
        return readOnly || TextUtils.isEmpty(this.message) ? null : this.message;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Create a read-only copy of this Itinerary.
     */
    public Itinerary copy() {
        // Each new link receives just the stop of the original link, and the copy's message stays
        // unset.
        List<StopLink> linksList = new ArrayList<>(this.items.size());
        for (int i = 0; i < this.items.size(); i++) {
            StopLink link = new StopLink();
            link.setStop(this.items.get(i).getStop());
            linksList.add(link);
        }
        Itinerary copy = new Itinerary(linksList);
        copy.readOnly = true;
        return copy;
    }
}
