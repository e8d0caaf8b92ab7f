/*
 * Extends BaseLoader for the stops around one halt. At start, the cached result from
 * DataRepository is read synchronously and delivered if present, then a background load fetches
 * fresh stops. A failed fetch is printed and delivered as null.
 */
package be.valrilix.stib.loader;

import android.content.Context;

import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.NearbyResult;

/**
 * Shows the cached stops around a halt at once, then fetches fresh ones.
 */
public class StopsAroundLoader extends BaseLoader<NearbyResult> {

    private final Halt halt;

    public StopsAroundLoader(Context context, Halt halt) {
        super(context);
        this.halt = halt;
    }

    @Override
    protected NearbyResult loadValue() {
        return fetchStopsAround();
    }

    @Override
    public NearbyResult loadInBackground() {
        return loadStopsAround();
    }

    protected NearbyResult fetchStopsAround() {
        // Runs on the starting thread inside BaseLoader.onStartLoading; null here forces the
        // background load.
        return DataRepository.getCachedStopsAround(halt);
    }

    public NearbyResult loadStopsAround() {
        NearbyResult result = null;
        try {
            result = DataRepository.loadStopsAround(getContext(), halt);
        } catch (Exception e) {
            // BaseLoader forwards null while started, so clients receive null after a failure.
            e.printStackTrace();
        }
        return result;
    }
}
