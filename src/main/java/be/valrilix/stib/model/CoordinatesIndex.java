/*
 * Maps halt ids to coordinates in three parallel fixed arrays of 3000 slots, searched by binary
 * search to fill a Halt's latitude and longitude.
 */
package be.valrilix.stib.model;

import java.util.Arrays;

public class CoordinatesIndex {

    private static final int MAX_HALTS = 3000;
    private final int[] ids, latitudes, longitudes;
    private int size, lastId;

    public CoordinatesIndex() {
        this.ids = new int[MAX_HALTS];
        this.latitudes = new int[MAX_HALTS];
        this.longitudes = new int[MAX_HALTS];
        this.size = 0;
        this.lastId = -1;
    }

    public void add(int id, int latitude, int longitude) {
        // Entries past capacity or with an id below the previous one are dropped without notice,
        // keeping ids ascending for the binary search; equal ids are accepted.
        if (this.size != MAX_HALTS && id >= this.lastId) {
            this.ids[this.size] = id;
            this.latitudes[this.size] = latitude;
            this.longitudes[this.size] = longitude;
            this.size++;
            this.lastId = id;
        }
    }

    public boolean fillCoordinates(Halt halt) {
        int index = Arrays.binarySearch(this.ids, 0, this.size, halt.getId());
        if (index >= 0) {
            // Coordinates are held as raw float bit patterns and turned back into floats here.
            halt.setLatitude(Float.intBitsToFloat(this.latitudes[index]));
            halt.setLongitude(Float.intBitsToFloat(this.longitudes[index]));
            return true;
        }
        return false;
    }
}
