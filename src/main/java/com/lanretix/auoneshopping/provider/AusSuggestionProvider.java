/*
 * Serves search suggestions from the fixed category list instead of from saved recent queries. The
 * base provider is set up with AUTHORITY and query-only storage, but query ignores the URI,
 * projection, selection and sort order and passes only selectionArgs to TopCategories.search.
 */
package com.lanretix.auoneshopping.provider;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;

public class AusSuggestionProvider extends SearchRecentSuggestionsProvider {

    static final String TAG = "AusSuggestionProvider";

    static final String AUTHORITY = "com.lanretix.auoneshopping.provider.AusSuggestionProvider";

    
    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // May return null when no category matches.
        return TopCategories.search(selectionArgs);
    }

    public AusSuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public boolean onCreate() {
        return false;
    }


}
