/*
 * Runs a destination-proximity alert for a monitored itinerary, handling each command on the
 * IntentService worker thread, one at a time. A start command checks the location settings and
 * registers a circular geofence with Play services. It then saves the itinerary in ItineraryPrefs,
 * starts ItineraryGeofenceMonitorService in the foreground, begins location and activity updates
 * and arms a timeout alarm; the outcome is sent back as a local broadcast. Activity updates switch
 * location polling on or off, and a geofence transition raises the alert notification and then
 * tears everything down through the same stop path that the timeout and the monitor notification
 * use. Play services tasks are awaited synchronously, which works only because every handler runs
 * off the main thread.
 */
package be.valrilix.stib.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.ItineraryActivity;
import be.valrilix.stib.activities.MainActivity;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.util.ItineraryPrefs;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public class ItineraryGeofenceIntentService extends IntentService {

    /**
     * The private actions reach the service only through createServiceIntent or the static
     * factories.
     */
    private static final String ACTION_START_GEOFENCE = "be.valrilix.stib.action.START_GEOFENCE";
    private static final String ACTION_STOP_GEOFENCE = "be.valrilix.stib.action.STOP_GEOFENCE";
    private static final String ACTION_ACTIVITY_UPDATE = "be.valrilix.stib.action.ACTIVITY_UPDATE";
    private static final String ACTION_GEOFENCE_UPDATE = "be.valrilix.stib.action.GEOFENCE_UPDATE";

    /**
     * Receivers read EXTRA_RESULT as a boolean; on failure they also get EXTRA_RESOLUTION, which
     * is null unless the settings problem can be resolved, and EXTRA_RETRY_INTENT, which resends
     * the same start command.
     */
    public static final String BROADCAST_ACTION_START_RESULT = "be.valrilix.stib.services.ItineraryGeofenceIntentService.START_GEOFENCE_RESULT";
    public static final String EXTRA_RESULT = "RESULT";
    public static final String EXTRA_RESOLUTION = "RESOLUTION";
    public static final String EXTRA_RETRY_INTENT = "RETRY_INTENT";

    // Added to the geofence radius around the destination halt
    private static final float TARGET_SIZE = 40;
    // Default and maximum radius of the geofence
    private static final float GEOFENCE_RADIUS = 460;
    // Time out of 2 hours (in ms)
    private static final long GEOFENCE_LIFESPAN = 2 * 60 * 60 * 1000;

    /**
     * The geofence is registered under this id and stopGeofence removes it by the same id, so at
     * most one itinerary geofence is tracked at a time.
     */
    private static final String GEOFENCE_ID = "ITINERARY";

    private static final String NOTIFICATION_CHANNEL_ID_ALERT = "itinerary_geofence_alert";

    /**
     * Alternating off/on durations in ms: no initial delay, then four 200 ms pulses separated by
     * 100 ms pauses.
     */
    private static final long[] VIBRATION_PATTERN = {0, 200, 100, 200, 100, 200, 100, 200};

    /**
     * Created lazily by their getters and kept for the lifetime of this service instance.
     */
    private FusedLocationProviderClient mLocationManager;
    private SettingsClient mSettingsClient;
    private GeofencingClient mGeofencingClient;

    /**
     * Also sent by the monitor notification's action and by the monitor service when the location
     * permission is missing.
     */
    public static Intent createStopIntent(Context context) {
        return new Intent(context, ItineraryGeofenceIntentService.class).setAction(ACTION_STOP_GEOFENCE);
    }

    /**
     * Creates an intent starting the geofence alert for the specified destination halt.
     * If previousHalt is not null, the geofence radius is the distance between the destination halt and the previous halt, or the default radius, whichever is lesser.
     * The result of the start is notified via a broadcast.
     *
     * @param destinationHalt A destination halt from a monitored itinerary.
     * @param previousHalt    An optional previous halt from a monitored itinerary.
     * @return An intent to be sent to the service.
     */
    public static Intent createStartIntent(Context context, RouteStop destinationHalt, Halt previousHalt) {
        Intent intent = new Intent(context, ItineraryGeofenceIntentService.class).setAction(ACTION_START_GEOFENCE);
        intent.putExtra("DESTINATION_HALT", destinationHalt);
        // When no previous halt is given the extra is absent, so onHandleIntent reads null and the
        // default radius applies.
        if (previousHalt != null) {
            intent.putExtra("PREVIOUS_HALT", previousHalt);
        }
        return intent;
    }

    /**
     * Shared by the settings check and the location-update registration, so the check validates
     * the same request that is later registered.
     */
    private static LocationRequest createLocationRequest() {
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(8000L);
    }

    /**
     * Creates and starts the geofence for the specified destination.
     */
    private void startGeofence(RouteStop destinationStop, Halt previousHalt) {
        // Stays null unless Play services reports a failure the user can fix through a settings
        // dialog.
        PendingIntent interventionIntent = null;
        // Turns true only once the geofence is registered; later steps that fail do not reset it.
        boolean result = false;
        try {
            // Start by checking location settings
            LocationSettingsRequest locationSettings = new LocationSettingsRequest.Builder()
                    .addLocationRequest(createLocationRequest())
                    .build();
            // Tasks.await blocks this worker thread; a failed check surfaces as an
            // ExecutionException, handled below.
            Tasks.await(getSettingsClient().checkLocationSettings(locationSettings));

            // Create the geofence and register it
            Halt destinationHalt = destinationStop.getHalt();
            // Examples: with no previous halt the radius is 460 m; with a previous halt 300 m away
            // it is 300 m; with one 800 m away it is capped at 460 m.
            float geofenceRadius;
            if (previousHalt == null) {
                geofenceRadius = GEOFENCE_RADIUS;
            } else {
                // Compute the distance between the two halts
                float[] results = new float[1];
                // distanceBetween writes the distance in metres into results[0].
                Location.distanceBetween(destinationHalt.getLatitude(), destinationHalt.getLongitude(), previousHalt.getLatitude(), previousHalt.getLongitude(), results);
                // Only if it's lesser than the default radius
                geofenceRadius = Math.min(results[0], GEOFENCE_RADIUS);
            }
            // TARGET_SIZE is added on top, so the three examples above give regions of 500 m, 340
            // m and 500 m.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(GEOFENCE_ID)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(destinationHalt.getLatitude(), destinationHalt.getLongitude(), TARGET_SIZE + geofenceRadius)
                    .setExpirationDuration(GEOFENCE_LIFESPAN)
                    .build();
            // INITIAL_TRIGGER_ENTER makes Play services fire an enter transition right away if the
            // device is already inside the region when it is registered.
            GeofencingRequest geofenceRequest = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(geofence).build();
            // Transitions come back to onHandleIntent as ACTION_GEOFENCE_UPDATE through this
            // pending intent.
            Tasks.await(getGeofencingClient().addGeofences(geofenceRequest, createServiceIntent(ACTION_GEOFENCE_UPDATE)));
            result = true;

            // We save what we think is the current itinerary.
            ItineraryPrefs.saveItinerary(this, destinationStop, geofenceRadius);

            // Start the location monitoring service
            ContextCompat.startForegroundService(this, ItineraryGeofenceMonitorService.createStartIntent(this));

            // We also register for location updates; a failure there leaves the timeout below in place
            toggleLocationUpdates(true);

            // Also start a 2 hours timeout
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP fires even while the device sleeps, and the delay equals the
            // geofence expiration, so the saved itinerary and monitor service are cleared when the
            // geofence lapses; stopGeofence cancels it using an equal pending intent.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + GEOFENCE_LIFESPAN, createServiceIntent(ACTION_STOP_GEOFENCE));
        } catch (ExecutionException e) {
            // Play services wraps the real failure as the cause of the ExecutionException.
            Throwable throwable = e.getCause();
            if (throwable instanceof ResolvableApiException) {
                // The resolution lets the receiving UI open the system dialog that fixes the
                // location settings.
                interventionIntent = ((ResolvableApiException) throwable).getResolution();
            }
        } catch (InterruptedException | SecurityException ignored) {
        }
        // Notify the result
        Intent resultIntent = new Intent(BROADCAST_ACTION_START_RESULT).putExtra(EXTRA_RESULT, result);
        // The retry intent is rebuilt from the same arguments, so the receiver can resend it after
        // the user resolves the problem.
        if (!result) {
            resultIntent.putExtra(EXTRA_RESOLUTION, interventionIntent);
            resultIntent.putExtra(EXTRA_RETRY_INTENT, createStartIntent(this, destinationStop, previousHalt));
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

        // Activity updates start only after success and after the result broadcast has gone out.
        if (result) {
            // Finally, start the activity updates
            startActivityUpdates(true);
        }
    }

    /**
     * Both branches use the same pending intent from createServiceIntent, so removal matches the
     * earlier request; a detection interval of 60 s is requested, and every error is ignored.
     */
    private void startActivityUpdates(boolean start) {
        try {
            ActivityRecognitionClient activityDetectionManager = new ActivityRecognitionClient(this);
            PendingIntent activityPendingIntent = createServiceIntent(ACTION_ACTIVITY_UPDATE);
            if (start) {
                Tasks.await(activityDetectionManager.requestActivityUpdates(60 * 1000L, activityPendingIntent));
            } else {
                Tasks.await(activityDetectionManager.removeActivityUpdates(activityPendingIntent));
            }
        } catch (Exception ignored) {
        }
    }

    private FusedLocationProviderClient getLocationClient() {
        if (mLocationManager == null) {
            mLocationManager = LocationServices.getFusedLocationProviderClient(this);
        }
        return mLocationManager;
    }

    /**
     * Polling results go to ItineraryGeofenceMonitorService with its LOCATION_POLLING action; the
     * preference flag is updated only after the awaited request succeeds, so after a failure it
     * keeps its previous value.
     */
    private void toggleLocationUpdates(boolean start) {
        try {
            FusedLocationProviderClient locationManager = getLocationClient();
            // FLAG_UPDATE_CURRENT with request code 0 returns an equal pending intent on each
            // call, which removeLocationUpdates needs to find the registration made earlier.
            PendingIntent locationPendingIntent = PendingIntent.getService(this, 0, ItineraryGeofenceMonitorService.createLocationPollingIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
            if (start) {
                Tasks.await(locationManager.requestLocationUpdates(createLocationRequest(), locationPendingIntent));
            } else {
                Tasks.await(locationManager.removeLocationUpdates(locationPendingIntent));
            }
            ItineraryPrefs.setLocationPollingEnabled(this, start);
        } catch (Exception ignored) {
        }
    }

    private SettingsClient getSettingsClient() {
        if (mSettingsClient == null) {
            mSettingsClient = LocationServices.getSettingsClient(this);
        }
        return mSettingsClient;
    }

    private GeofencingClient getGeofencingClient() {
        if (mGeofencingClient == null) {
            mGeofencingClient = LocationServices.getGeofencingClient(this);
        }
        return mGeofencingClient;
    }

    /**
     * Runs on the timeout alarm, on any geofence transition, from the monitor notification action
     * and when the location permission is missing. The itinerary is cleared before the Play
     * services calls, so a transition that arrives in between sees no destination and raises no
     * alert.
     */
    private void stopGeofence() {
        // Stop the location monitoring service
        stopService(ItineraryGeofenceMonitorService.createStartIntent(this));

        // And remove the saved itinerary
        ItineraryPrefs.saveItinerary(this, null, 0.0F);

        // We also cancel the alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling with an equal pending intent (same component, action and request code)
        // removes the alarm set in startGeofence; if none is pending this does nothing.
        alarmManager.cancel(createServiceIntent(ACTION_STOP_GEOFENCE));

        // Try to unregister the pending intents; a Play services failure on one of them does not
        // skip the others, and the alert itself is already stopped above.
        toggleLocationUpdates(false);

        // Also stop the activity updates
        startActivityUpdates(false);

        // Removal by id; errors are ignored because the alert state has already been cleared.
        try {
            Tasks.await(getGeofencingClient().removeGeofences(Collections.singletonList(GEOFENCE_ID)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs before every alert on Android 8.0 and later; recreating a channel with the same id does
     * not reset the importance or vibration settings the user may have changed.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        android.app.NotificationChannel channel = new android.app.NotificationChannel(NOTIFICATION_CHANNEL_ID_ALERT, getString(R.string.proximity_alert), NotificationManager.IMPORTANCE_MAX);
        channel.setShowBadge(false);
        channel.setVibrationPattern(VIBRATION_PATTERN);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Pending intents made here differ only by action, which takes part in intent equality, so
     * each action keeps its own pending intent, while repeated calls with the same action return
     * one that matches for cancel and remove.
     */
    PendingIntent createServiceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(this, ItineraryGeofenceIntentService.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The name is used for the worker thread.
     */
    public ItineraryGeofenceIntentService() {
        super("ItineraryGeofenceIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery on, a command still being handled when the process is killed is
        // delivered again after restart.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case ACTION_START_GEOFENCE:
                // PREVIOUS_HALT is null when createStartIntent was given no previous halt.
                startGeofence(intent.<RouteStop>getParcelableExtra("DESTINATION_HALT"), intent.<Halt>getParcelableExtra("PREVIOUS_HALT"));
                break;
            case ACTION_STOP_GEOFENCE:
                stopGeofence();
                break;
            case ACTION_ACTIVITY_UPDATE:
                // Only intents that carry a recognition result are examined.
                if (ActivityRecognitionResult.hasResult(intent)) {
                    DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
                    // First check the activity confidence
                    if (activity.getConfidence() >= 51) {
                        // Activities not listed, such as being still, leave polling as it is; the
                        // preference check avoids re-registering or removing updates that are
                        // already in that state.
                        switch (activity.getType()) {
                            case DetectedActivity.IN_VEHICLE:
                            case DetectedActivity.ON_BICYCLE:
                                // In a vehicle or on a bicycle: enable location polling
                                if (!ItineraryPrefs.isLocationPollingEnabled(this)) {
                                    toggleLocationUpdates(true);
                                }
                                break;
                            case DetectedActivity.ON_FOOT:
                            case DetectedActivity.WALKING:
                            case DetectedActivity.RUNNING:
                                // On foot, walking or running: disable location polling
                                if (ItineraryPrefs.isLocationPollingEnabled(this)) {
                                    toggleLocationUpdates(false);
                                }
                                break;
                        }
                    }
                }
                break;
            case ACTION_GEOFENCE_UPDATE:
                // Notification when the geofence is entered or dwelled in; the geofence is then stopped
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                // On error nothing is done and the geofence stays registered.
                if (!geofencingEvent.hasError()) {
                    int transition = geofencingEvent.getGeofenceTransition();
                    // Retrieve the current itinerary and its destination
                    RouteStop destinationStop = ItineraryPrefs.getItinerary(this);
                    // Entering or dwelling raises the alert, unless a stop already cleared the
                    // itinerary; any other transition only stops the geofence.
                    if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) && destinationStop != null) {
                        // Ensure that we have a notification channel in place for Android 8.0
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Without a channel, a notification posted to this channel id would
                            // not be shown on Android 8.0 and later.
                            createNotificationChannel();
                        }
                        // Create tap intent for the notification
                        PendingIntent tapIntent = TaskStackBuilder.create(this)
                                .addNextIntent(new Intent(this, MainActivity.class))
                                .addNextIntent(new Intent(this, ItineraryActivity.class).putExtra("destination", destinationStop.getRoute()).putExtra("from_halt_id", destinationStop.getHalt().getId()))
                                .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                        // Create logo bitmap for the notification
                        Resources res = getResources();
                        // The large icon is drawn at the platform's notification icon size from
                        // the destination line's logo.
                        int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // Use the line logo for the notification icon
                        LineLogoDrawable logoDrawable = new LineLogoDrawable(res, destinationStop.getRoute().getLine());
                        logoDrawable.setBounds(0, 0, width, height);
                        logoDrawable.draw(canvas);
                        // Create and display the notification
                        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_ALERT)
                                .setSmallIcon(R.drawable.ic_stat_brutransports)
                                .setLargeIcon(bitmap)
                                .setColor(ContextCompat.getColor(this, R.color.color_primary))
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.proximity_alert_notification_body, destinationStop.getHalt().getName()))
                                .setContentIntent(tapIntent)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setVibrate(VIBRATION_PATTERN)
                                .setLights(Color.RED, 1000, 1000)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setCategory(Notification.CATEGORY_ALARM)
                                .extend(new NotificationCompat.WearableExtender().setHintHideIcon(true))
                                .build();
                        // Id 1 differs from the monitor service's ongoing notification id 42, so
                        // the alert does not replace it; a later alert replaces an earlier one.
                        NotificationManagerCompat.from(this).notify(1, notification);
                    }
                    // Runs after any transition reported without error, so an exit transition also
                    // ends the monitoring without an alert.
                    stopGeofence();
                }
                break;
        }
    }
}
