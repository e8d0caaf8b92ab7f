/*
 * Describes a transit line by number, vehicle kind and colours, parcelable for Android components.
 * The vehicle type shown to users is derived from kind and number, with buses numbered 200 to 299
 * treated as Noctis lines, and toString prints those as N plus two digits. parseNumber turns
 * labels, including ones with a leading letter, back into numbers.
 */
package be.valrilix.stib.model;

import android.os.Parcel;
import android.os.Parcelable;

import be.valrilix.stib.R;

import java.util.Locale;

/**
 * Equality and hashCode depend only on the line number; kind and colours are ignored.
 */
public class Line implements Parcelable {
    private int number;
    private VehicleKind kind;
    /**
     * -1 is the default when no foreground colour is set.
     */
    private int foregroundColor = -1;
    private int backgroundColor;

    public Line() {
    }

    Line(Parcel in) {
        this.number = in.readInt();
        // Kind travels as its ordinal, so VehicleKind's constant order must be the same on the
        // writing and reading sides.
        this.kind = VehicleKind.values()[in.readInt()];
        this.foregroundColor = in.readInt();
        this.backgroundColor = in.readInt();
    }

    /**
     * Parses a line number to its numeric equivalent.
     *
     * @param number The line number as a string (e.g. "23")
     * @return The numeric equivalent of the provided line number
     */
    public static int parseNumber(String number) {
        // Empty input falls through to Integer.parseInt and throws NumberFormatException, as does
        // non-numeric text after a leading letter.
        if (number.length() > 0) {
            char c = number.charAt(0);
            // A leading N or n adds 200, so "N05" gives 205; any other letter is just dropped, so
            // "T7" gives 7.
            if (Character.isLetter(c)) {
                // Parse numbers starting with a letter here
                return c == 'N' || c == 'n' ? 200 + Integer.parseInt(number.substring(1)) : Integer.parseInt(number.substring(1));
            }
        }
        return Integer.parseInt(number);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setKind(VehicleKind kind) {
        this.kind = kind;
    }

    public VehicleKind getKind() {
        return this.kind;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public VehicleType getType() {
        VehicleType type;
        // kind must be set first, since switching on a null enum throws NullPointerException.
        switch (this.kind) {
            case M:
                type = VehicleType.Metro;
                break;

            case T:
                type = VehicleType.Tram;
                break;

            // Buses and Noctis
            default:
                // Kind B lands here: 212 becomes Noctis, while 95 or 300 stay Bus.
                type = this.number >= 200 && this.number < 300 ? VehicleType.Noctis : VehicleType.Bus;
        }
        return type;
    }

    @Override
    public boolean equals(Object o) {
        Line line = (Line) o;
        // Only numbers are compared, matching hashCode; kind and colours play no part.
        return line != null && this.number == line.number;
    }

    @Override
    public int hashCode() {
        return this.number;
    }

    @Override
    public String toString() {
        // Noctis numbers print as N and the last two digits, so 205 becomes "N05"; others print as
        // is, so 23 becomes "23".
        return getType() == VehicleType.Noctis ? String.format(Locale.US, "N%1$02d", this.number % 100) : String.valueOf(this.number);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.number);
        out.writeInt(this.kind.ordinal());
        out.writeInt(this.foregroundColor);
        out.writeInt(this.backgroundColor);
    }

    public static final Creator<Line> CREATOR = new Creator<Line>() {
        @Override
        public Line createFromParcel(Parcel source) {
            return new Line(source);
        }

        @Override
        public Line[] newArray(int size) {
            return new Line[size];
        }
    };

    public enum VehicleKind {
        B,
        T,
        M
    }

    public enum VehicleType {

        Bus(R.string.bus),
        Tram(R.string.tram),
        Metro(R.string.metro),
        Noctis(R.string.noctis);

        /**
         * String resource id of the type's display label.
         */
        private final int labelResId;

        private VehicleType(int labelResId) {
            this.labelResId = labelResId;
        }

        public int getLabelResId() {
            return this.labelResId;
        }
    }
}
