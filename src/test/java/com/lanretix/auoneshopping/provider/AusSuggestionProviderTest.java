/*
 * Queries the suggestion provider through the content resolver in the form the search dialog uses:
 * the query as the last path segment, a limit of 50, and selection " ?" with the query as its
 * argument. Each result row is read as its query column and its text column joined by a colon. The
 * tests check that katakana folds to hiragana, that every word of a query must match, that a query
 * matching no category yields a null cursor, and that an empty query returns 21 rows.
 */
package com.lanretix.auoneshopping.provider;

import com.lanretix.auoneshopping.AppRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppRunner.class)
public class AusSuggestionProviderTest {

    /** Asks for suggestions as the search dialog does with searchable.xml (selection " ?"). */
    private static Cursor suggest(String query) {
        Uri uri = Uri.parse("content://" + AusSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY)
                .buildUpon().appendPath(query).appendQueryParameter("limit", "50").build();
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] {query}, null);
    }

    /** The suggestions as "category id:text" rows. */
    private static List<String> rows(String query) {
        List<String> rows = new ArrayList<String>();
        Cursor c = suggest(query);
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)) + ":"
                    + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return rows;
    }

    @Test
    public void suggestsCategoriesWithKatakanaFoldedToHiragana() {
        assertEquals(List.of("27:アクセサリー・時計"), rows("トケイ"));
        assertEquals(List.of("1019:おもちゃ・ゲーム"), rows("ゲーム"));
        assertEquals(List.of("309:レディース", "310:メンズ"), rows("ファッション"));
        // Every word must match; words part at spaces and "・"; Latin letters match in capitals.
        assertEquals(List.of("2:音楽・映画・DVD"), rows("音楽・映画 dvd"));
        // No category matches both words, and the provider returns null rather than an empty
        // cursor. That is why suggest() is called directly here: rows() would fail on a null
        // cursor.
        assertNull(suggest("すぽーつ ぶらんど"));
        assertEquals(21, suggest("").getCount());
    }
}
