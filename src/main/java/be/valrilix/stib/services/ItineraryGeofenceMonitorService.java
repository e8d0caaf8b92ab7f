/*
 * Foreground service that keeps an ongoing notification for the itinerary saved in ItineraryPrefs
 * while the proximity alert is active. ItineraryGeofenceIntentService starts it with the START
 * action and stops it with stopService; location updates also reach it through its
 * LOCATION_POLLING intent. It broadcasts a local REFRESH intent when started with the START action
 * and when destroyed, and exposes a static running flag so other code can show the alert state.
 * The notification offers a tap intent to the itinerary screen and an action that sends the stop
 * command back to the geofence service.
 */
package be.valrilix.stib.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.ItineraryActivity;
import be.valrilix.stib.activities.MainActivity;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.util.ItineraryPrefs;
import be.valrilix.stib.util.LocationUtils;

public class ItineraryGeofenceMonitorService extends Service {

    /**
     * Created with low importance, so the ongoing notification makes no sound.
     */
    private static final String NOTIFICATION_CHANNEL_ID_MONITOR = "itinerary_geofence_monitor";

    /**
     * Per instance, so each new instance promotes itself on its first command, including a sticky
     * restart.
     */
    private boolean foregroundStarted = false;
    /**
     * Set in onCreate and cleared in onDestroy; held only in memory, so it reads false in a new
     * process until the service is created there.
     */
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Shares its action string with the geofence service's start action but targets this class;
     * onStartCommand compares against the same literal.
     */
    public static Intent createStartIntent(Context context) {
        return new Intent(context, ItineraryGeofenceMonitorService.class).setAction("be.valrilix.stib.action.START_GEOFENCE");
    }

    /**
     * Commands with this action count as non-start: they send no REFRESH and only promote the
     * service if it has not been promoted yet.
     */
    public static Intent createLocationPollingIntent(Context context) {
        return new Intent(context, ItineraryGeofenceMonitorService.class).setAction("be.valrilix.stib.action.LOCATION_POLLING");
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        android.app.NotificationChannel channel = new android.app.NotificationChannel(NOTIFICATION_CHANNEL_ID_MONITOR, getString(R.string.proximity_alert_ongoing_title), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    private Notification createNotification(RouteStop routeStop) {
        PendingIntent tapIntent = TaskStackBuilder.create(this)
                .addNextIntent(new Intent(this, MainActivity.class))
                .addNextIntent(new Intent(this, ItineraryActivity.class).putExtra("destination", routeStop.getRoute()).putExtra("from_halt_id", routeStop.getHalt().getId()))
                .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        // The notification action sends the stop command to the geofence service, which calls
        // stopService on this service.
        PendingIntent deleteIntent = PendingIntent.getService(this, 0, ItineraryGeofenceIntentService.createStopIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_MONITOR)
                .setSmallIcon(R.drawable.ic_stat_brutransports)
                .setColor(ContextCompat.getColor(this, R.color.color_primary))
                .setContentTitle(getString(R.string.proximity_alert_ongoing_title))
                .setContentText(getString(R.string.proximity_alert_ongoing_body, routeStop.getHalt().getName()))
                .setContentIntent(tapIntent)
                .setShowWhen(false)
                .setPriority(-1)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(R.drawable.ic_notifications_off_white_notification_24dp, getString(R.string.proximity_alert_delete), deleteIntent)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Without the permission, the stop command leads to stopService on this service, which
        // ends the monitoring.
        if (!LocationUtils.hasLocationPermission(this)) {
            // Without the location permission, stop the geofence right away
            startService(ItineraryGeofenceIntentService.createStopIntent(this));
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        // Notify that the service has been destroyed
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("be.valrilix.stib.services.ItineraryGeofenceMonitorService.REFRESH"));
        // REFRESH is sent before the superclass teardown, while running is already false.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so it is treated as a non-start command.
        boolean start = intent != null && "be.valrilix.stib.action.START_GEOFENCE".equals(intent.getAction());

        if (start) {
            // Notify that the service is started/restarted
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("be.valrilix.stib.services.ItineraryGeofenceMonitorService.REFRESH"));
        }

        // Promote ourselves to a foreground service if needed
        if (start || !foregroundStarted) {
            // Examples: a START command with a saved itinerary calls startForeground(42, …); a
            // later polling command finds foregroundStarted true and skips this block; after a
            // sticky restart the new instance reads the itinerary again.
            RouteStop itinerary = ItineraryPrefs.getItinerary(this);
            if (itinerary != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();
                }
                startForeground(42, createNotification(itinerary));
            } else {
                // No current itinerary, so cancel the current notification if any
                stopForeground(true);
            }
            foregroundStarted = true;
        }

        // START_STICKY asks the system to recreate the service after its process is killed, with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }
}
