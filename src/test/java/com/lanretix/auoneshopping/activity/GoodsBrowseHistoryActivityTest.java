/*
 * Robolectric tests for the screen that shows browsed goods as a grid. Each test starts with
 * AppTest.begin, may seed the browse log through GoodsBrowseLogService, and then launches the
 * screen. The first test follows a tapped cell to the related-goods screen and to the stub
 * server's recorded query. The second test checks the view shown when no goods were browsed.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dao.ImageCacheDao;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class GoodsBrowseHistoryActivityTest {

    @Before
    public void setUp() {
        // Runs before each test; the empty-view test expects no browse log to exist when the
        // screen opens.
        AppTest.begin();
    }

    private static GoodsBrowseHistoryActivity open() {
        // AppTest.launch returns a plain Activity, so the result is cast to reach the history
        // screen's type.
        return (GoodsBrowseHistoryActivity) AppTest.launch(
                new Intent(RuntimeEnvironment.getApplication(), GoodsBrowseHistoryActivity.class));
    }

    @Test
    public void browsedGoodsOpenTheirRelatedGoods() {
        GoodsBrowseLogService log = new GoodsBrowseLogService(RuntimeEnvironment.getApplication());
        log.shown(1000028, "http://localhost/img/thumb/1000028_1.png", "http://localhost/item/1000028");
        log.shown(1000006, "http://localhost/img/thumb/1000006_1.png", "http://localhost/item/1000006");
        GoodsBrowseHistoryActivity activity = open();

        GridView grid = activity.findViewById(R.id.history_list);
        // Two goods were logged, so the adapter must hold exactly two entries.
        assertEquals(2, grid.getAdapter().getCount());
        // The test does not fix which of the two goods comes first; it reads position 0 back and
        // checks it against itself.
        Goods goods = (Goods) grid.getItemAtPosition(0);
        ImageView cell = grid.getChildAt(0).findViewById(R.id.xcs_cell_image);
        // A BitmapDrawable means the thumbnail has loaded, and the next line checks that it was
        // also stored in the image cache under its URL.
        assertTrue(cell.getDrawable() instanceof BitmapDrawable);
        assertNotNull(new ImageCacheDao(activity).getCache(goods.thumbnailURL));

        // The goods id is passed as the row id, as the grid would report it for that cell.
        grid.performItemClick(grid.getChildAt(0), 0, goods.id);
        Intent started = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(String.valueOf(goods.id), started.getData().getQueryParameter("item_id"));
        // The query value is passed through Uri.decode once more before it is compared with the
        // raw thumbnail URL.
        assertEquals(goods.thumbnailURL, Uri.decode(started.getData().getQueryParameter("item_image_url")));
        // Following the started intent one step must land on XcsActivity, which sends this goods
        // id to the stub's search API.
        assertTrue(AppTest.follow(activity, 1) instanceof XcsActivity);
        assertEquals("item_id=" + goods.id + "&tf=android", StubServer.queries.get("/api/xcs/search"));
    }

    @Test
    public void showsTheEmptyViewWithoutBrowsedGoods() {
        ViewSwitcher switcher = open().findViewById(R.id.viewswitcher);
        // Child index 1 of the switcher is the view shown when the log is empty.
        assertEquals(1, switcher.getDisplayedChild());
    }
}
