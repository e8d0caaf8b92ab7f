package be.valrilix.stib.model;

import android.util.SparseArray;

import java.util.List;

/**
 * Holds the network's line details, a table of them keyed by line number, and the halt coordinates
 * index.
 */
public class NetworkData {

    private final List<LineDetails> lines;
    private final SparseArray<LineDetails> linesById;
    private final CoordinatesIndex locations;

    public NetworkData(List<LineDetails> lines, CoordinatesIndex locations) {
        this.lines = lines;
        // Initialize a linesById vector for quick line lookups by id
        SparseArray<LineDetails> linesById = new SparseArray<>(this.lines.size());
        for (LineDetails item : this.lines) {
            // Keyed by line number, so a later entry with the same number replaces an earlier one;
            // every item must have its line set.
            linesById.put(item.getLine().getNumber(), item);
        }
        this.linesById = linesById;

        this.locations = locations;
    }

    public List<LineDetails> getLines() {
        return lines;
    }

    public SparseArray<LineDetails> getLinesById() {
        return linesById;
    }

    public CoordinatesIndex getLocations() {
        return locations;
    }
}
