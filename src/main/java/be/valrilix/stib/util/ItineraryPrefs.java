/*
 * Stores one saved itinerary (line, route, stop, radius and location-polling flag) in a private
 * "itinerary_geofence" preferences file and keeps a copy in static fields, while UI flags go to
 * the default shared preferences. The getters call loadItinerary, which fills the statics from
 * disk only on the first call in the process. After that, saveItinerary and
 * setLocationPollingEnabled keep the statics in step with what they write. The line's kind and
 * colours, the route's direction and name, and the halt's id, name and coordinates are saved as
 * separate keys and rebuilt into new objects on load.
 */
package be.valrilix.stib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;

/** Helper methods to store and get the itinerary and related preferences in the shared preferences */
public class ItineraryPrefs {
	
	private static RouteStop itinerary;
    private static float radius;
    private static boolean locationPollingEnabled;
	/**
	 * Set to true only in loadItinerary and never reset, so after the first load the statics, not
	 * the file, answer every getter.
	 */
	private static boolean loaded;

	public static void setCurrentIconLineId(Context context, int currentIconLineId) {
	    getPrefs(context).edit()
                .putInt("currentIconLineId", currentIconLineId)
                .apply();
	}
	
	public static void saveItinerary(Context context, RouteStop routeStop, float radius) {
		SharedPreferences.Editor editor = getGeofencePrefs(context).edit();
		// A null routeStop clears the whole geofence file, including radius and polling flag, so a
		// later fresh load finds no line_id. The static radius still takes the passed value even
		// though nothing is stored.
		if (routeStop == null) {
			editor.clear();
            locationPollingEnabled = false;
		} else {
			LineRoute route = routeStop.getRoute();
			Line line = route.getLine();
	        Halt halt = routeStop.getHalt();
	        editor.putInt("line_id", line.getNumber());
	        // Read back with VehicleKind.valueOf, so the stored string must be the enum constant's
	        // name.
	        editor.putString("line_mode", line.getKind().toString());
	        // The load path reads the colours back under the same keys.
	        editor.putInt("line_foreground_color", line.getForegroundColor());
	        editor.putInt("line_background_color", line.getBackgroundColor());
	        editor.putInt("destination_direction", route.getDirection().getValue());
	        editor.putString("destination_name", route.getName());
	        editor.putInt("halt_id", halt.getId());
	        editor.putString("halt_name", halt.getName());
	        // SharedPreferences has no double type, so coordinates are stored as raw long bits;
	        // longBitsToDouble restores them exactly.
	        editor.putLong("halt_latitude", Double.doubleToLongBits(halt.getLatitude()));
	        editor.putLong("halt_longitude", Double.doubleToLongBits(halt.getLongitude()));
	        editor.putFloat("radius", radius);
            // Saving an itinerary always turns location polling back on.
            editor.putBoolean("isLocationPollingEnabled", true);
            locationPollingEnabled = true;
		}
		editor.apply();
		itinerary = routeStop;
        ItineraryPrefs.radius = radius;
	}

    public static void setSlidingMenuShown(Context context, boolean slidingMenuShown) {
        getPrefs(context).edit()
                .putBoolean("isSlidingMenuShown", slidingMenuShown)
                .apply();
    }
	
	public static boolean isSlidingMenuShown(Context context) {
		return getPrefs(context).getBoolean("isSlidingMenuShown", false);
	}
	
	public static int getCurrentIconLineId(Context context) {
		// Returns -1 when no icon line id has been stored.
		return getPrefs(context).getInt("currentIconLineId", -1);
	}

    public static void setLocationPollingEnabled(Context context, boolean enabled) {
        getGeofencePrefs(context).edit()
                .putBoolean("isLocationPollingEnabled", enabled)
                .apply();
        locationPollingEnabled = enabled;
    }
	
	public static RouteStop getItinerary(Context context) {
		loadItinerary(context);
		return itinerary;
	}

    public static float getRadius(Context context) {
        loadItinerary(context);
        return radius;
    }
    public static boolean isLocationPollingEnabled(Context context) {
        loadItinerary(context);
        return locationPollingEnabled;
    }
	
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
		
	private static SharedPreferences getGeofencePrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("itinerary_geofence", Context.MODE_PRIVATE);
	}
	
	private static void loadItinerary(Context context) {
		if (!loaded) {
			SharedPreferences prefs = getGeofencePrefs(context);
			// Integer.MIN_VALUE stands for "no itinerary" because line_id is absent after the file
			// is cleared or before anything is saved.
			int lineNumber = prefs.getInt("line_id", Integer.MIN_VALUE);
			if (lineNumber == Integer.MIN_VALUE) {
				// No current itinerary
				itinerary = null;
                radius = 0f;
                locationPollingEnabled = false;
			} else {
				// Load line
		        Line line = new Line();
		        line.setNumber(lineNumber);
		        line.setKind(Line.VehicleKind.valueOf(prefs.getString("line_mode", null)));
		        line.setForegroundColor(prefs.getInt("line_foreground_color", 0));
		        line.setBackgroundColor(prefs.getInt("line_background_color", 0));

                LineRoute route = new LineRoute();
                route.setLine(line);
		        // Direction is saved as getValue and rebuilt with fromValue; a missing key falls
		        // back to 0.
		        route.setDirection(Direction.fromValue(prefs.getInt("destination_direction", 0)));
		        route.setName(prefs.getString("destination_name", null));
		        Halt halt = new Halt();
		        halt.setId(prefs.getInt("halt_id", 0));
		        halt.setName(prefs.getString("halt_name", null));
		        halt.setLatitude(Double.longBitsToDouble(prefs.getLong("halt_latitude", 0L)));
		        halt.setLongitude(Double.longBitsToDouble(prefs.getLong("halt_longitude", 0L)));

				itinerary = new RouteStop(route, halt);
                radius = prefs.getFloat("radius", 0f);
                locationPollingEnabled = prefs.getBoolean("isLocationPollingEnabled", false);
			}
			loaded = true;
		}
	}
}
