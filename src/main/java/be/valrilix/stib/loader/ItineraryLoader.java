/*
 * Loads an Itinerary for a LineRoute in the background and reloads it every refreshInterval. Each
 * forced load posts refreshTask, whose content change reloads at once while started or marks a
 * reload for the next start. On the first start, a cached itinerary from DataRepository is shown
 * before a fresh load. Each background load broadcasts a loading start and end tagged with the
 * line number and direction.
 */
package be.valrilix.stib.loader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.Itinerary;
import be.valrilix.stib.model.LineRoute;

/**
 * Loader for an itinerary, reloaded periodically
 */
public class ItineraryLoader extends AsyncTaskLoader<Itinerary> {

    private final LineRoute request;
    private final Handler handler;
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            onContentChanged();
        }
    };
    private final long refreshInterval;
    private Itinerary itinerary;

    public ItineraryLoader(Context context, LineRoute request, long refreshInterval) {
        super(context);
        this.request = request;
        this.refreshInterval = refreshInterval;
        handler = new Handler();
    }

    @Override
    protected void onForceLoad() {
        // The refresh is rescheduled on every forced load, so the interval runs from load start.
        // Example: a 30000 ms interval and a load at time t give the next refresh at t plus 30000
        // ms.
        super.onForceLoad();
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, refreshInterval);
    }

    @Override
    public void onCanceled(Itinerary data) {
        super.onCanceled(data);
        // When stopped, this marks the content changed so the next start reloads; while started,
        // it forces a new load right away.
        onContentChanged();
    }

    public void setItinerary(Itinerary itinerary) {
        // Stored even while stopped, so a null result clears it and makes the next start load
        // again.
        this.itinerary = itinerary;
        if (isStarted()) {
            super.deliverResult(itinerary);
        }
    }

    @Override
    public void deliverResult(Itinerary data) {
        setItinerary(data);
    }

    @Override
    public Itinerary loadInBackground() {
        return loadItinerary();
    }

    @Override
    protected void onStartLoading() {
        if (itinerary != null) {
            // Deliver the data we already have
            setItinerary(itinerary);
        } else {
            // If we have pre-fetched data, let's display it before a refresh
            itinerary = DataRepository.getCachedItinerary(request);
            // The loader is already started inside onStartLoading, so onContentChanged forces the
            // load at once and the check below adds no second load.
            if (itinerary != null) {
                setItinerary(itinerary); // Deliver the pre-fetched data
                onContentChanged(); // And immediately refresh it
            }
        }
        if (takeContentChanged() || itinerary == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Clearing the itinerary and the pending refresh means a later start goes back to the
        // repository cache.
        itinerary = null;
        handler.removeCallbacks(refreshTask);
    }

    /**
     * An exception is printed and gives a null result, and the finally block sends the
     * end-of-loading broadcast whether or not the load succeeds.
     */
    public Itinerary loadItinerary() {
        Itinerary result = null;
        final int lineId = request.getLine().getNumber();
        final int lineDirection = request.getDirection().getValue();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("be.valrilix.stib.loaders.ItineraryLoader.LOADING")
                .putExtra("line_id", lineId).putExtra("direction", lineDirection).putExtra("is_loading", true));
        try {
            result = DataRepository.loadItinerary(getContext(), request);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Signal the end of loading
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("be.valrilix.stib.loaders.ItineraryLoader.LOADING")
                    .putExtra("line_id", lineId).putExtra("direction", lineDirection).putExtra("is_loading", false));
        }
        return result;
    }
}
