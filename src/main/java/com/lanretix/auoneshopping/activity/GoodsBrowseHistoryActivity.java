/*
 * Shows goods the user viewed on the detail page as a grid. It reads at most GOODS_MAX_COUNT
 * entries from the browse log. If the log is null or empty, the ViewSwitcher moves to its empty
 * display instead. Tapping an item opens XcsActivity.XCS_URI, with the item id and the encoded
 * thumbnail URL added as query parameters, through an ACTION_VIEW intent.
 */
package com.lanretix.auoneshopping.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.adapter.ShownGoodsAdapter;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;

/**
 * <p>
 * history画面
 * </p>
 */
public class GoodsBrowseHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_browse_history);

        // At most GOODS_MAX_COUNT entries are read.
        Goods[] goods = new GoodsBrowseLogService(this).getLog(GoodsBrowseLogService.PAGE_DETAIL, GOODS_MAX_COUNT);
        ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
        // Both null and a zero-length array count as no history.
        if (goods == null || goods.length <= 0) {
            // 履歴がない場合は空表示に切り替え
            viewSwitcher.showNext();
        } else {
            GridView historyList = (GridView) findViewById(R.id.history_list);
            ShownGoodsAdapter adapter = new ShownGoodsAdapter(this, goods);
            historyList.setAdapter(adapter);
            historyList.setOnItemClickListener(mOnItemClickListener);
        }
    }

    /*
    * (非 Javadoc)
    *
    * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu_native, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Assigned as a field initializer, so it is already set when onCreate attaches it to the grid.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are the Goods read from the log, so the cast matches what
            // ShownGoodsAdapter was given.
            Goods entity = (Goods) parent.getItemAtPosition(position);
            // XCSへリダイレクト
            Uri uri = XcsActivity.XCS_URI.buildUpon().appendQueryParameter("item_id",
                    String.valueOf(entity.id))
                    .appendQueryParameter("item_image_url",
                            Uri.encode(entity.thumbnailURL)).build();
            // ACTION_VIEW with the built URI lets the system choose which activity handles the XCS
            // link.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    static final int GOODS_MAX_COUNT = 16;
}
