/*
 * Pairs a line route with a halt on it, parcelled as the route followed by the halt, and builds a
 * spoken description of the pair.
 */
package be.valrilix.stib.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import be.valrilix.stib.R;

public class RouteStop implements Parcelable {

    private final LineRoute route;
    private final Halt halt;

    /**
     * Protected so a subclass can read these fields first and then its own.
     */
    protected RouteStop(Parcel in) {
        this.route = LineRoute.CREATOR.createFromParcel(in);
        this.halt = Halt.CREATOR.createFromParcel(in);
    }

    /**
     * Creates a new RouteStop using the provided route and halt.
     */
    public RouteStop(LineRoute route, Halt halt) {
        this.route = route;
        this.halt = halt;
    }

    public LineRoute getRoute() {
        return route;
    }

    public String getContentDescription(Context context) {
        // Fills the halt_content_description resource with the line label, the route name and the
        // halt name, in that order.
        return context.getString(R.string.halt_content_description, route.getLine().toString(), route.getName(), halt.getName());
    }

    public Halt getHalt() {
        return halt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        RouteStop that = (RouteStop) o;
        // Equal when the routes match (line number and direction) and the halt ids match; halt
        // names are ignored.
        return this.route.equals(that.route) && this.halt.equals(that.halt);
    }

    @Override
    public int hashCode() {
        // Combines both hashes with the factor 31: route hash 47 and halt id 1000 give 47 * 31 +
        // 1000 = 2457.
        return route.hashCode() * 31 + halt.hashCode();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        this.route.writeToParcel(out, flags);
        this.halt.writeToParcel(out, flags);
    }

    public static final Creator<RouteStop> CREATOR = new Creator<RouteStop>() {
        @Override
        public RouteStop createFromParcel(Parcel source) {
            return new RouteStop(source);
        }

        @Override
        public RouteStop[] newArray(int size) {
            return new RouteStop[size];
        }
    };
}
