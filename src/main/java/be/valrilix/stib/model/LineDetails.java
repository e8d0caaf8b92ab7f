/*
 * Parcelable set of one line's data for each travel direction, filled through setters after the
 * no-argument constructor sizes its arrays.
 */
package be.valrilix.stib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one route and one destination halt id per direction, indexed by the Direction ordinal.
 */
public class LineDetails implements Parcelable {
    private final LineRoute[] routes;
    private final int[] destinationIds;
    private Line line;

    public LineDetails() {
        int count = Direction.values().length;
        this.routes = new LineRoute[count];
        // Sized from Direction.values(), so both arrays get two slots; unset routes stay null and
        // unset destination ids stay 0.
        this.destinationIds = new int[count];
    }

    LineDetails(Parcel in) {
        this.line = Line.CREATOR.createFromParcel(in);
        // Routes and destination ids follow the line in the parcel, in the same order
        // writeToParcel writes them.
        this.routes = in.createTypedArray(LineRoute.CREATOR);
        this.destinationIds = in.createIntArray();
    }

    public LineRoute getRoute(Direction direction) {
        // Indexing uses ordinal, not getValue(): Forward (value 1) is slot 0 and Backward (value
        // 2) is slot 1.
        return this.routes[direction.ordinal()];
    }

    public Line getLine() {
        return this.line;
    }

    public void setDestinationId(Direction direction, int destinationId) {
        this.destinationIds[direction.ordinal()] = destinationId;
    }

    public void setRoute(Direction direction, LineRoute line) {
        this.routes[direction.ordinal()] = line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public int getDestinationId(Direction direction) {
        return this.destinationIds[direction.ordinal()];
    }

    public LineRoute[] getRoutes() {
        return this.routes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // line must be set before writing, since it is written first and unguarded.
        this.line.writeToParcel(out, flags);
        // writeTypedArray records null elements, so a direction with no route comes back as null.
        out.writeTypedArray(this.routes, flags);
        out.writeIntArray(this.destinationIds);
    }

    public static final Creator<LineDetails> CREATOR = new Creator<LineDetails>() {
        @Override
        public LineDetails createFromParcel(Parcel source) {
            return new LineDetails(source);
        }

        @Override
        public LineDetails[] newArray(int size) {
            return new LineDetails[size];
        }
    };
}
