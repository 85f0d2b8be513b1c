/*
 * Routes search intents onward and never shows a screen of its own. ACTION_SEARCH goes straight to
 * SearchResultActivity. ACTION_VIEW first tries the query as a numeric category ID for
 * MainActivity, then a category lookup, then falls back to a keyword search. Each target intent is
 * nested inside an InitializedActivity intent under the "start_intent" extra, and this activity
 * then finishes.
 */
package com.lanretix.auoneshopping.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.provider.TopCategories;

public class AusSearchableActivity extends Activity {

    @Override
    protected void onStart() {
        // Routing runs in onStart, so it repeats each time the activity becomes visible. Each
        // branch ends in finish, so the activity does not linger on the back stack.
        super.onStart();
        // インテントを取得する
        Intent intent = getIntent();
        // 検索遷移の場合
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // SearchResultActivityへ遷移する
            startSearchResultActivity(query);
        // 検索サジェストで初期選択なし選択 または カテゴリー選択
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String category = "";
            // A null query ends the activity with a toast. An empty string is not caught here; it
            // fails the number parse below and takes the catch path.
            if (query == null) {
                // クエリがない場合はエラーを表示して終了する
                Toast.makeText(this, "ACTION_VIEW パラメータ不正", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // A query such as "12" parses to 12 and opens that category directly. Input such as
            // "12.5" or "shoes" throws NumberFormatException and is handled as text in the catch
            // block.
            try {
                // サジェストで選択したquery(=category)は、カテゴリーIDとして数値になる
                // この値を使って、MainActivityを起動する
                int categoryId = Integer.valueOf(query);
                startMainActivity(categoryId);
            } catch (NumberFormatException nfe) {
                // doubleで来る可能性もあるが、今回は考慮しない
                // 数字と文字どちらが来るか判断しかねるので一旦数字でtry-catchしている
                Log.e("AusSearchableActivity", "ACTION_VIEW パラメタ不正 -> category id : '" + query + "' が数値として処理できないので検索文字列扱いとする");
                // The raw query goes to TopCategories.search, and a match counts only when the
                // cursor has exactly one row. That row's column index 3 is read as the category ID
                // string. A null cursor, zero rows or several rows all fall back to a keyword
                // search.
                Cursor c = TopCategories.search(new String[]{query});
                //documentとしての検索キーワードでカテゴリ検索する
                if (c != null && c.getCount() == 1) {
                    c.moveToFirst();
                    // 一致するカテゴリが1件の場合はそのカテゴリIDで起動する
                    category = c.getString(3);
                    // The stored ID is parsed again, so a single match opens the same category URL
                    // that a numeric query would.
                    int categoryId = Integer.valueOf(category);
                    startMainActivity(categoryId);

                } else {
                    // 一致するカテゴリが1件ではない。
                    //SearchResultActivityへ遷移する
                    startSearchResultActivity(query);
                }
            }
        } else {
            // それ以外のアクションの場合は何もせず終了する
            finish();
        }
    }

    /**
     * 検索ワードを引数に外部から検索して結果を表示する
     *
     * @param query 検索ワード
     */
    protected void startSearchResultActivity(String query) {
        /* スキームに応じたインテントの格納 */
        Intent start_intent = new Intent(getApplication(), SearchResultActivity.class);

        // 渡すデータを格納
        start_intent.putExtra("query", query);
        // Shopping起動後に起動
        Intent intent = new Intent(this, InitializedActivity.class);
        // InitializedActivity receives the real target as a Parcelable extra rather than being the
        // target itself.
        intent.putExtra("start_intent", start_intent);
        // 遷移先のActivityに移動
        startActivity(intent);
        // このActivityは終了
        finish();
    }

    /**
     * カテゴリIDを引数に外部から検索してメイン画面に結果を表示する
     *
     * @param categoryId カテゴリID
     */
    protected void startMainActivity(int categoryId) {
        /* スキームに応じたインテントの格納 */
        Intent start_intent = new Intent(getApplication(), MainActivity.class);
        // カテゴリ検索用のweb検索URLを使う
        String newQuery = "http://" + getResources().getString(R.string.domain) + getResources().getString(R.string.category_search_url) + categoryId;
        start_intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_URL);
        start_intent.putExtra(BaseActivity.EXTRA_GENERAL_URL, newQuery);
        // Shopping起動後に起動
        Intent intent = new Intent(this, InitializedActivity.class);
        intent.putExtra("start_intent", start_intent);
        // 遷移先のActivityに移動
        startActivity(intent);
        // このActivityは終了
        finish();
    }
}
