/*
 * Runs the search variant of the news cursor query for AbstractCursorLoader. Any exception yields
 * null, which is delivered without a content observer.
 */
package be.valrilix.stib.loader;

import android.content.Context;
import android.database.Cursor;

import be.valrilix.stib.api.DataRepository;

public class SearchCursorLoader extends AbstractCursorLoader {

    private final String query;

    public SearchCursorLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    protected Cursor queryCursor() {
        Cursor cursor = null;
        try {
            // true selects the search query, unlike the non-search call in DelayedCursorLoader.
            cursor = DataRepository.getNewsCursor(getContext(), query, true);
        } catch (Exception e) {
            // On failure, no cursor is returned
        }
        return cursor;
    }
}
