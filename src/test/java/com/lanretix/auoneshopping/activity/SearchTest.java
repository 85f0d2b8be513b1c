package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The outside entries: AusSearchableActivity, SearchResultActivity and PartnerActivity. */
@RunWith(AppRunner.class)
public class SearchTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTest.begin();
        // A user who has given the first-start consents before.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_preference_init_confirmed_uses_permissions), true)
                .putBoolean(app.getString(R.string.key_preference_init_confirmed_terms_of_use), true)
                .putBoolean(app.getString(R.string.key_preference_init_confirmed_uses_push_notify), true).commit();
        // A device with a share app and a mail app, which the splash screen asks for.
        AppTest.phoneApps(true, true);
    }

    /** The intent the search dialog sends to the app's searchable activity. */
    private Intent search(String action, String query) {
        return new Intent(action).setClassName(app, AusSearchableActivity.class.getName())
                .putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void searchListsMatchingCategoriesAndOpensOne() {
        Activity result = AppTest.follow(AppTest.launch(search(Intent.ACTION_SEARCH, "ファッション")), 3);
        assertTrue(result instanceof SearchResultActivity);
        ListView list = ((SearchResultActivity) result).getListView();
        assertEquals(2, list.getCount());
        assertEquals("メンズ", ((TextView) list.getChildAt(1)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("PAGE_MOVE_KEY", 0));
        assertEquals("http://localhost/search?categ_id=310", next.getStringExtra("general_url"));
        assertTrue(result.isFinishing());
    }

    /** The intent InitializedActivity is asked to open after the start, for a VIEW with this query. */
    private Intent viewTarget(String query) {
        Activity searchable = AppTest.launch(search(Intent.ACTION_VIEW, query));
        assertTrue(searchable.isFinishing());
        Intent next = shadowOf(searchable).getNextStartedActivity();
        assertEquals(InitializedActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra("start_intent");
    }

    @Test
    public void viewOpensTheCategoryOrTheResultList() {
        // A suggestion's category id, and a name that matches one category, open its page.
        for (String query : new String[] {"27", "トケイ"}) {
            Intent target = viewTarget(query);
            assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
            assertEquals(12, target.getIntExtra("PAGE_MOVE_KEY", 0));
            assertEquals("http://localhost/search?categ_id=27", target.getStringExtra("general_url"));
        }
        // Several matches, or none, go to the result list with the query.
        for (String query : new String[] {"ふぁっしょん", "みつからない"}) {
            Intent target = viewTarget(query);
            assertEquals(SearchResultActivity.class.getName(), target.getComponent().getClassName());
            assertEquals(query, target.getStringExtra("query"));
        }
    }

    @Test
    public void partnerViewOpensTheHome() {
        Intent view = new Intent(Intent.ACTION_VIEW).setClassName(app, PartnerActivity.class.getName());
        Activity home = AppTest.follow(AppTest.launch(view), 3);
        assertTrue(home instanceof MainActivity);
        String url = shadowOf((WebView) home.findViewById(R.id.main_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost/?aff=") && url.endsWith("01000"));
    }
}
