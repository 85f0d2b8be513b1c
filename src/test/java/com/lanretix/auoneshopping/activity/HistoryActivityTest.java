/*
 * Robolectric tests for the browse-history list screen and for how GoodsBrowseLogService.getLog
 * picks its goods. One test logs a single item through the service and checks the row's title and
 * image, then checks the MainActivity intents started by a row tap and by the record button. A
 * second test checks the toast shown for an empty history. A third test inserts GoodsBrowseLog
 * rows through the DAO so it can set pages and times directly, then checks order, de-duplication
 * and the size limit.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dao.GoodsBrowseLogDao;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.entity.GoodsBrowseLog;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(AppRunner.class)
public class HistoryActivityTest {

    /**
     * Application context shared by the launches, the service and the DAO inserts.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTest.begin();
    }

    @Test
    public void showsBrowsedGoodsAndOpensTheirPages() {
        // As the detail screen logs a browsed item.
        new GoodsBrowseLogService(app).shown(1000002, "http://localhost/img/item/1000002_1.png",
                "http://localhost/item/1000002");
        Activity history = AppTest.launch(new Intent(app, HistoryActivity.class));

        ListView list = (ListView) history.findViewById(R.id.listview_history);
        View row = list.getChildAt(0);
        // The logged entry carries no title, yet the row shows this one.
        assertEquals("ソーラー電波 腕時計 ブラック", ((TextView) row.findViewById(R.id.tvHistoryItemTitle)).getText().toString());
        // The item image from the server (300 pixels wide), not the loading image.
        assertEquals(300, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivItemImage)).getDrawable()).getBitmap().getWidth());

        // A row tap must start MainActivity with page code 8 and the page URL that was logged for
        // that goods.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(8, next.getIntExtra("PAGE_MOVE_KEY", 0));
        assertEquals("http://localhost/item/1000002", next.getStringExtra("GOODS_DETAIL_URL"));

        // The record button starts MainActivity with page code 12 and a general URL instead of a
        // goods URL.
        history.findViewById(R.id.button_record).performClick();
        next = shadowOf(history).getNextStartedActivity();
        assertEquals(12, next.getIntExtra("PAGE_MOVE_KEY", 0));
        assertEquals("http://localhost/history/record", next.getStringExtra("general_url"));
    }

    @Test
    public void emptyHistoryTellsSo() {
        AppTest.launch(new Intent(app, HistoryActivity.class));
        // With nothing logged, the screen reports this in a toast.
        assertEquals("閲覧履歴はありません。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Inserts through the DAO and not through shown(), so the test can choose the page ID and the
     * log time (milliseconds since the epoch).
     */
    private void log(int page, int goods, long time) {
        GoodsBrowseLog log = new GoodsBrowseLog();
        log.pageID = page;
        log.goodsID = goods;
        log.thumbnailURL = "http://localhost/img/item/" + goods + "_1.png";
        log.logDate = new Date(time);
        new GoodsBrowseLogDao(app).insert(log);
    }

    @Test
    public void historyIsNewestFirstOncePerGoodsAndAtMostForty() {
        // Goods 1 to 41, each newer than the one before; goods 2 browsed twice; an easy-page log.
        for (int goods = 1; goods <= 41; goods++) {
            log(GoodsBrowseLogService.PAGE_DETAIL, goods, goods * 1000L);
        }
        // A second log for goods 2 at 2500 ms is still older than goods 3 at 3000 ms. Goods 2 must
        // therefore appear once and stay at index 39 (41 - 39 = 2).
        log(GoodsBrowseLogService.PAGE_DETAIL, 2, 2500L);
        // This log is the newest one overall (99000 ms). If the page filter let it through, goods
        // 99 would be goods[0].
        log(GoodsBrowseLogService.PAGE_EASY, 99, 99000L);

        // HistoryActivity.GOODS_MAX_COUNT is passed as the limit, and the next line expects it to
        // give 40.
        Goods[] goods = new GoodsBrowseLogService(app).getLog(GoodsBrowseLogService.PAGE_DETAIL,
                HistoryActivity.GOODS_MAX_COUNT);
        // There are 41 distinct detail-page goods. Keeping the newest 40 leaves goods 41 down to 2
        // and drops goods 1.
        assertEquals(40, goods.length);
        for (int i = 0; i < goods.length; i++) {
            assertEquals(41 - i, goods[i].id);
        }
        // The thumbnail comes from the logged row, built by the helper's URL pattern.
        assertEquals("http://localhost/img/item/41_1.png", goods[0].thumbnailURL);
    }
}
