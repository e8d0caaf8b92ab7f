/*
 * Pairs a halt with the line routes serving it, for passing between Android components in a
 * Parcel; equality and hash follow the halt's id.
 */
package be.valrilix.stib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class HaltLines implements Parcelable {

    private final List<LineRoute> lines;
    private Halt halt;

    public HaltLines() {
        this.lines = new ArrayList<>();
    }

    /**
     * The halt is read inline through Halt's creator and must come before the route list, matching
     * writeToParcel.
     */
    HaltLines(Parcel in) {
        this.halt = Halt.CREATOR.createFromParcel(in);
        this.lines = in.createTypedArrayList(LineRoute.CREATOR);
    }

    public Halt getHalt() {
        return halt;
    }

    public void setHalt(Halt halt) {
        this.halt = halt;
    }

    public List<LineRoute> getLines() {
        return lines;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to Halt.equals, so the route lists are ignored and a halt must be set before
        // comparing, hashing or parcelling.
        return o != null && this.halt.equals(((HaltLines) o).halt);
    }

    @Override
    public int hashCode() {
        return halt.hashCode();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        this.halt.writeToParcel(out, flags);
        out.writeTypedList(this.lines);
    }

    public static final Creator<HaltLines> CREATOR = new Creator<HaltLines>() {
        @Override
        public HaltLines createFromParcel(Parcel source) {
            return new HaltLines(source);
        }

        @Override
        public HaltLines[] newArray(int size) {
            return new HaltLines[size];
        }
    };
}
