package be.valrilix.stib.loader;

import android.content.Context;

import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.NearbyResult;

/**
 * Shows cached passing times for a halt at once, then fetches fresh ones.
 */
public class PassingTimesLoader extends BaseLoader<NearbyResult> {

    private final Halt halt;

    public PassingTimesLoader(Context context, Halt halt) {
        super(context);
        this.halt = halt;
    }

    @Override
    protected NearbyResult loadValue() {
        return fetchStopTimes();
    }

    @Override
    public NearbyResult loadInBackground() {
        return loadStopTimes();
    }

    protected NearbyResult fetchStopTimes() {
        return DataRepository.getCachedStopsAround(halt);
    }

    /**
     * Any load failure is logged and yields null, which BaseLoader then delivers to started
     * clients.
     */
    public NearbyResult loadStopTimes() {
        NearbyResult result = null;
        try {
            result = DataRepository.loadStopsAround(getContext(), halt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
