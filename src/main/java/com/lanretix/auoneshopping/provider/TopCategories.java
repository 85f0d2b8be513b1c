/*
 * Matches typed search words against a fixed list of top-level categories and returns the hits as
 * rows in the column layout the search framework expects for suggestions. Each category has an id,
 * a display name and a space-separated keyword string. search reads the keywords, getAllCategories
 * lists every category, and getCategoryNameById maps an id back to its name.
 */
package com.lanretix.auoneshopping.provider;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.lanretix.auoneshopping.util.KatakanaConverter;

import java.util.ArrayList;
import java.util.List;

public final class TopCategories {

    /**
     * Column order matters, because the rows added below fill the id, display text, intent data
     * and query in this order.
     */
    static final String[] SEARCH_SUGGESTIONS_BASED_COLUMNS = new String[] {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_QUERY
    };

    /**
     * Each entry is {id, display name, keywords}; the keywords mix kanji, hiragana and uppercase
     * Latin forms to match the normalised input words.
     */
    static final List<String[]> CATEGORIES = new ArrayList<String[]>() {
        private static final long serialVersionUID = 8133700132869564659L;

        {
            add(new String[] { "1", "タレント・キャラクターグッズ", "たれんと きゃらくたーぐっず" });
            add(new String[] { "2", "音楽・映画・DVD", "音楽 映画 DVD おんがく えいが でぃーぶいでぃー" });
            add(new String[] { "4", "ブランド", "ぶらんど" });
            add(new String[] { "5", "スポーツ・アウトドア", "すぽーつ あうとどあ" });
            add(new String[] { "6", "アンティーク・コレクション", "あんてぃーく これくしょん" });
            add(new String[] { "7", "コンピューター", "こんぴゅーたー" });
            add(new String[] { "8", "家電・AV・カメラ", "家電 AV かでん おーでぃおびじゅある かめら " });
            add(new String[] { "9", "住まい・インテリア・花", "住まい 花 すまい いんてりあ はな" });
            add(new String[] { "10", "キッズ・ベビー", "きっず べびー" });
            add(new String[] { "11", "ビジネス・事務・店舗用品・文房具", "事務 店舗用品 文房具 びじねす じむ てんぽようひん ぶんぼうぐ" });
            add(new String[] { "27", "アクセサリー・時計", "時計 あくせさりー とけい" });
            add(new String[] { "28", "ホビー・カルチャー", "ほびー かるちゃー" });
            add(new String[] { "211", "チケット・金券", "金券 ちけっと きんけん" });
            add(new String[] { "212", "本・雑誌・コミック", "本 雑誌 ほん ざっし こみっく" });
            add(new String[] { "309", "レディース", "れでぃーす ふぁっしょん" });
            add(new String[] { "310", "メンズ", "めんず ふぁっしょん" });
            add(new String[] { "508", "自動車・バイク", "自動車 じどうしゃ ばいく" });
            add(new String[] { "909", "グルメ・ドリンク", "ぐるめ どりんく" });
            add(new String[] { "921", "ヘルス・ビューティー", "へるす びゅーてぃー" });
            add(new String[] { "931", "ペット・いきもの", "ぺっと いきもの" });
            add(new String[] { "1019", "おもちゃ・ゲーム", "おもちゃ げーむ" });

        }
    };

    public static Cursor search(String[] queries) {
        MatrixCursor cursor = new MatrixCursor(SEARCH_SUGGESTIONS_BASED_COLUMNS);
        List<String> corpora = new ArrayList<String>();
        for (String query : queries) {
            // Words are split on whitespace or the middle dot, passed through
            // KatakanaConverter.toHiragana, and uppercased; the uppercasing lets typed dvd meet
            // the DVD in category 2's keywords.
            for (String word : query.split("[\\s・]")) {
                word = KatakanaConverter.toHiragana(word).toUpperCase();
                corpora.add(word);
            }
        }

        for (String[] category : CATEGORIES) {
            boolean matched = true;
            for (String word : corpora) {
                // A category matches only if every word is a substring of its keywords. An empty
                // query splits into one empty word, which every keyword string contains, so all
                // categories come back.
                if (!category[2].contains(word)) {
                    matched = false;
                }
            }

            if (matched) {
                int id = Integer.valueOf(category[0]);
                // The numeric id fills both the id and the intent data columns, while the id
                // string becomes the suggestion query.
                cursor.addRow(new Object[] { id, category[1], id, category[0] });
            }
        }

        // With no matches the method returns null instead of an empty cursor.
        if (cursor.getCount() == 0) {
            cursor = null;
        }

        return cursor;
    }

    public static Cursor getAllCategories() {
        MatrixCursor cursor = new MatrixCursor(SEARCH_SUGGESTIONS_BASED_COLUMNS);
        for (String[] category : CATEGORIES) {
            int id = Integer.valueOf(category[0]);
            cursor.addRow(new Object[] { id, category[1], id, category[0] });
        }
        return cursor;
    }

    public static String getCategoryNameById(int id) {
        return getCategoryNameById(String.valueOf(id));
    }

    public static String getCategoryNameById(String id) {
        for (String[] category : CATEGORIES) {
            if (category[0].equals(id)) {
                return category[1];
            }
        }
        // An unknown id gives null; the int overload converts first, so 27 looks up "27".
        return null;
    }
}
