/*
 * One direction of a line together with the route's display name; parcelable, and identified by
 * line number plus direction.
 */
package be.valrilix.stib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LineRoute implements Parcelable {

    private Line line;
    private Direction direction;
    private String name;

    public LineRoute() {
    }

    LineRoute(Parcel in) {
        this.line = Line.CREATOR.createFromParcel(in);
        // Direction is read as an ordinal, mirroring writeToParcel, not as Direction's numeric
        // value.
        this.direction = Direction.values()[in.readInt()];
        this.name = in.readString();
    }

    public Line getLine() {
        return line;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Direction getDirection() {
        return direction;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        LineRoute route = (LineRoute) o;
        // Compares line numbers rather than Line objects, and ignores the name.
        return route != null && this.line.getNumber() == route.line.getNumber() && this.direction == route.direction;
    }

    @Override
    public int hashCode() {
        return this.line.getNumber() << 1 | this.direction.ordinal();
    }

    @Override
    public String toString() {
        return String.format("%1$s %2$s", line.toString(), this.name);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        this.line.writeToParcel(out, flags);
        out.writeInt(this.direction.ordinal());
        out.writeString(this.name);
    }

    public static final Creator<LineRoute> CREATOR = new Creator<LineRoute>() {
        @Override
        public LineRoute createFromParcel(Parcel source) {
            return new LineRoute(source);
        }

        @Override
        public LineRoute[] newArray(int size) {
            return new LineRoute[size];
        }
    };
}
