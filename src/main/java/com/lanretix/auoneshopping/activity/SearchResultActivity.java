/*
 * Lists top categories from TopCategories, either all of them or those matching a "query" extra,
 * and opens the tapped one's search page in MainActivity. The same cursor feeds the adapter and
 * the click handler, so a list position maps directly to a cursor row.
 */
package com.lanretix.auoneshopping.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.provider.TopCategories;

public class SearchResultActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_search_result);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);

        ImageButton buttonReload = (ImageButton) findViewById(R.id.button_reload);
        buttonReload.setVisibility(View.GONE);

        final String query = getIntent().getStringExtra("query");
        Cursor cursor;
        // Without a "query" extra every category is listed; PartnerActivity's
        // startSearchResultActivity is the caller that supplies one.
        if (query == null) {
            cursor = TopCategories.getAllCategories();
        } else {
            cursor = TopCategories.search(new String[] { query });
        }

        // Each row shows the suggest_text_1 column.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, new String[] {
                "suggest_text_1"
        }, new int[] { android.R.id.text1
        });
        setListAdapter(adapter);

        final Cursor categoryCursor = cursor;
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                categoryCursor.moveToPosition(position);
                categoryCursor.getString(1);
                String categoryId = categoryCursor.getString(3);

                Intent intent = new Intent(SearchResultActivity.this, MainActivity.class);
                String url = "http://" + getResources().getString(R.string.domain) + getResources().getString(R.string.category_search_url) + categoryId;

                intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_URL);
                intent.putExtra(BaseActivity.EXTRA_GENERAL_URL, url);
                startActivity(intent); //WEBVIEW画面遷移
                // Closing the list means going back from the page returns past this screen.
                finish();
            }
        });
    }
}
