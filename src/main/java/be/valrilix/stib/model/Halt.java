/*
 * A stop with id, name and coordinates that can cross Android component boundaries in a Parcel;
 * equality and hash depend on the id alone.
 */
package be.valrilix.stib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Halt implements Parcelable {

    private int id;
    private String name;
    private double latitude;
    private double longitude;

    public Halt() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them (id, name, latitude, longitude);
     * changing one side requires changing the other.
     */
    Halt(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public int getId() {
        return id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public boolean hasLocation() {
        // Both coordinates must be above zero, so an unset halt at 0.0, 0.0 reports no location,
        // as does any negative value.
        return this.latitude > 0 && this.longitude > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so halts with the same id but different names or coordinates are
        // equal, which matches hashCode returning the id.
        return o != null && this.id == ((Halt) o).id;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    @Override
    public String toString() {
        // The string form is the name, or null when none was set.
        return this.name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
    }

    public static final Creator<Halt> CREATOR = new Creator<Halt>() {
        @Override
        public Halt createFromParcel(Parcel source) {
            return new Halt(source);
        }

        @Override
        public Halt[] newArray(int size) {
            return new Halt[size];
        }
    };
}
