/*
 * A route stop carrying an optional time, parcelled after the parent's route and halt.
 */
package be.valrilix.stib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Equality and hash are inherited, so two stops that differ only by time are equal.
 */
public class TimedRouteStop extends RouteStop {

    private Date time;

    protected TimedRouteStop(Parcel in) {
        super(in);
        long d = in.readLong();
        // 0 marks a missing time, so time stays null.
        if (d != 0) {
            this.time = new Date(d);
        }
    }

    /**
     * Creates a new TimedRouteStop using the provided route and halt.
     */
    public TimedRouteStop(LineRoute route, Halt halt) {
        super(route, halt);
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return this.time;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Appended after the parent's fields, the order the parcel constructor reads them back.
        out.writeLong(this.time == null ? 0 : time.getTime());
    }

    public static final Creator<TimedRouteStop> CREATOR = new Creator<TimedRouteStop>() {
        @Override
        public TimedRouteStop createFromParcel(Parcel source) {
            return new TimedRouteStop(source);
        }

        @Override
        public TimedRouteStop[] newArray(int size) {
            return new TimedRouteStop[size];
        }
    };
}
