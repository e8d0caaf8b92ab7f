/*
 * Stores the user's past search queries and offers them as recent search suggestions.
 */
package be.valrilix.stib.providers;

import android.content.SearchRecentSuggestionsProvider;

public class TextSearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public TextSearchSuggestionProvider() {
        setupSuggestions("be.valrilix.stib.search", DATABASE_MODE_QUERIES);
    }
}
