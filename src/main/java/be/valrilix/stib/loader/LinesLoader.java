/*
 * Keeps the list of lines through RefreshingLoader: the cached list comes from
 * DataRepository.getLines(), and refreshes follow the line data expiration. A failed load
 * broadcasts a loading error and returns null, which RefreshingLoader.deliverResult ignores, so
 * clients keep the previous list.
 */
package be.valrilix.stib.loader;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.LineDetails;

public class LinesLoader extends RefreshingLoader<List<LineDetails>> {

    public LinesLoader(Context context) {
        super(context);
    }

    @Override
    protected long getRefreshDelay() {
        // Example: an expiration 600000 ms ahead gives a 600000 ms delay; a past expiration gives
        // zero or less, and RefreshingLoader reloads immediately.
        return DataRepository.getLineDataExpiration() - System.currentTimeMillis();
    }

    @Override
    protected List<LineDetails> loadCachedResult() {
        return getCachedLines();
    }

    @Override
    public List<LineDetails> loadInBackground() {
        return loadLines();
    }

    public List<LineDetails> loadLines() {
        List<LineDetails> result = null;
        try {
            // A refresh is forced only when the repository holds no lines yet.
            boolean forceRefresh = DataRepository.getLines() == null;
            result = DataRepository.loadLines(getContext(), forceRefresh);
        } catch (Exception e) {
            e.printStackTrace();
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("be.valrilix.stib.loaders.LinesLoader.LINES_LOADING_ERROR"));
        }
        return result;
    }

    protected List<LineDetails> getCachedLines() {
        return DataRepository.getLines();
    }
}
