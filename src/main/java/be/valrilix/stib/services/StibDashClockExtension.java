/*
 * Publishes a DashClock tile for the halt the user last viewed. The tile shows the next waiting
 * time for that line and a list of upcoming departures. The tile is hidden unless that history
 * entry is under 30 minutes old and the last known location is within 1000 m of the halt. Waiting
 * times come from the DataRepository cache when it is still valid; otherwise a loading state is
 * published first and fresh data is loaded synchronously, after which listeners are notified. The
 * icon is a content URI ending in the line number, and a click opens the waiting-times screen for
 * the same line, direction and halt.
 */
package be.valrilix.stib.services;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.TimedRouteStop;
import be.valrilix.stib.model.WaitingTime;
import be.valrilix.stib.model.WaitingTimes;
import be.valrilix.stib.util.LocationUtils;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import java.util.List;
import java.util.Locale;

public class StibDashClockExtension extends DashClockExtension {

    @SuppressWarnings("deprecation")
    @Override
    protected void onUpdateData(int reason) {
        // For this reason value nothing is published.
        if (reason == 2) {
            // Updates with reason 2 are ignored
            return;
        }

        // One ExtensionData is filled step by step and may be published twice: once with the
        // loading state, then with the final content.
        ExtensionData data = new ExtensionData();

        // We get the last viewed halt
        TimedRouteStop lastRouteStop = LocalDatabase.getInstance().getLastHistoryEntry();
        // If there isn't one or the date is older than 30 minutes, we hide the tile
        if (lastRouteStop == null || lastRouteStop.getTime().getTime() < System.currentTimeMillis() - 1800000L) {
            publishUpdate(data.visible(false));
            return;
        }
        LineRoute route = lastRouteStop.getRoute();
        Line line = route.getLine();
        Halt halt = lastRouteStop.getHalt();
        // We also hide the tile if we're too far away from the halt
        Location location = LocationUtils.getLastLocation(this);
        // With no last known location, the distance check cannot run, so the tile is hidden.
        if (location == null) {
            publishUpdate(data.visible(false));
            return;
        }
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), halt.getLatitude(), halt.getLongitude(), results);
        // results[0] holds the distance in metres; e.g. a halt 1200 m away hides the tile.
        if (results[0] > 1000) {
            publishUpdate(data.visible(false));
            return;
        }

        // Set current values
        int lineNumber = line.getNumber();
        int direction = route.getDirection().getValue();
        int haltId = halt.getId();

        // Set extension icon
        data.iconUri(Uri.parse(String.format(Locale.US, "content://%1$s.dashclockiconprovider/%2$d", "be.valrilix.stib", lineNumber)));

        // Set extension content
        data.expandedTitle(halt.getName());
        // Uses the same line, direction and halt id as the data request below.
        data.clickIntent(WaitingTimesActivity.createIntent(this, lineNumber, direction, haltId));
        // Ensure that we have cached data.
        try {
            WaitingTimes result = DataRepository.getCachedWaitingTimes(lineNumber, direction, haltId);
            // A negative time to live marks the cached entry as expired; the "…" status is
            // published before the blocking load so the tile shows progress.
            if (result == null || DataRepository.getWaitingTimesTimeToLive(result) < 0L) {
                publishUpdate(data.status("\u2026").expandedBody(getString(R.string.loading_message)).visible(true));
                // There is no valid cached data, so we will have to load it
                result = DataRepository.loadWaitingTimes(this, lineNumber, direction, haltId);
                // We can notify anyone interested that the data is now updated
                DataRepository.notifyWaitingTimesUpdated(this, lineNumber, direction, haltId);
            }

            List<WaitingTime> waitingTimes = result.getWaitingTimes();
            // The list can hold entries for other lines; it is treated as realtime data only when
            // its first entry belongs to this line.
            if (waitingTimes.size() == 0 || !line.equals(waitingTimes.get(0).getLine())) {
                data.status("-").expandedBody(getString(R.string.no_realtime)).contentDescription(getString(R.string.no_realtime));
                publishUpdate(data.visible(true));
                return;
            }

            WaitingTime nextWaitingTime = waitingTimes.get(0);
            // Integer.MAX_VALUE marks an unknown time and 0 an arriving vehicle; e.g. 7 minutes
            // gives status "7'".
            int lineWaitingTime = nextWaitingTime.getMinutes();

            String closestWaitingTimeStatus;
            switch (lineWaitingTime) {
                case 0:
                    closestWaitingTimeStatus = "\u2193\u2193";
                    break;
                case Integer.MAX_VALUE:
                    closestWaitingTimeStatus = "?";
                    break;
                default:
                    closestWaitingTimeStatus = String.format(Locale.getDefault(), "%1$d'", lineWaitingTime);
                    break;
            }
            data.status(closestWaitingTimeStatus);

            // No content description is set for an unknown time, since the quantity would be
            // meaningless.
            if (lineWaitingTime != Integer.MAX_VALUE) {
                data.contentDescription(getResources().getQuantityString(R.plurals.minutes_content_description, lineWaitingTime, lineWaitingTime));
            }

            // Now let's fill the details
            StringBuilder details = new StringBuilder();
            // The first entry is always listed, and the loop stops at the first entry of another
            // line; e.g. A in 3, B in 9, then another line gives "A - 3'\nB - 9'".
            for (int i = 0; i < waitingTimes.size(); i++) {
                WaitingTime waitingTime = waitingTimes.get(i);
                if (i > 0) {
                    // Only list the entries of the same line
                    if (!line.equals(waitingTime.getLine())) {
                        break;
                    }
                    details.append('\n');
                }
                details.append(waitingTime.getDestination());
                int time = waitingTime.getMinutes();
                switch (time) {
                    case 0:
                        details.append(" - \u2193\u2193");
                        break;
                    case Integer.MAX_VALUE:
                        details.append(" - ?");
                        break;
                    default:
                        details.append(" - ").append(time).append('\'');
                }
                String message = waitingTime.getMessage();
                // A non-empty message is appended in brackets, e.g. "A - 3' [text]".
                if (!TextUtils.isEmpty(message)) {
                    details.append(" [").append(message).append(']');
                }
            }
            data.expandedBody(details.toString());

            data.clean();
        } catch (Exception e) {
            // Any failure, including a failed load after the loading state, replaces the status
            // and body with "?"; the tile still stays visible.
            data.status("?").expandedBody("?");
        }

        publishUpdate(data.visible(true));
    }

    @Override
    protected void onInitialize(boolean value) {
        super.onInitialize(value);

        // Also requests an update each time the screen turns on.
        setUpdateWhenScreenOn(true);
    }
}
