/*
 * Shows the goods the user recently viewed as a list, and opens either a goods page or the full
 * record page in MainActivity. onCreate reads up to GOODS_MAX_COUNT entries from the browse log
 * and binds them to the ListView through HistoryGoodsAdapter. onStart then fetches each item's
 * title on a background thread and stores it in titleMap, which the adapter reads whenever it
 * builds a row. Each row is tagged with its goods id, so progress updates can find the visible row
 * and set its title. Tapping a row uses that goods id to look up the stored log entry and open its
 * URL.
 */
package com.lanretix.auoneshopping.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dao.GoodsBrowseLogDao;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.entity.GoodsBrowseLog;
import com.lanretix.auoneshopping.entity.ItemInfo;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;
import com.lanretix.auoneshopping.service.ItemInfoService;
import com.lanretix.auoneshopping.service.MaintenanceException;
import com.lanretix.auoneshopping.service.OperationLogService;
import com.lanretix.auoneshopping.util.BitmapPool;
import com.lanretix.auoneshopping.widget.SelfLazyLoadImageView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HistoryActivity extends BaseActivity {
    /**
     * Passed to getLog as the entry limit, so the list asks for at most 40 goods.
     */
    static final int GOODS_MAX_COUNT = 40;

    /** 出力対象商品のリスト */
    private Goods[] goods;

    /** 履歴の項目を格納するためのListView */
    ListView historyList;

    /** 商品タイトルを格納するためのMap */
    Map<Integer, String> titleMap = new HashMap<Integer, String>();

    /** 商品サムネイルを格納するためのBitmap */
    BitmapPool imageCache = new BitmapPool();

    /**
     * Builds the header, then loads the browse log and binds it to the list. onStart relies on the
     * goods field that this method fills in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* カスタムタイトル */
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestFeature has to run before setContentView, and setFeatureInt after it, or the
        // custom title bar layout is not applied.
        setContentView(R.layout.activity_history);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);

        /* ヘッダーのセットアップ */
        TextView textTitle = (TextView) findViewById(R.id.textView_title);
        textTitle.setText(getString(R.string.text_history_title));
        ImageButton buttonReload = (ImageButton) findViewById(R.id.button_reload);
        // The shared action bar layout holds both buttons; this screen hides reload and shows the
        // record button instead.
        buttonReload.setVisibility(View.GONE);
        Button buttonRecord = (Button) findViewById(R.id.button_record);
        buttonRecord.setVisibility(View.VISIBLE);
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu operation is logged before the screen changes.
                new OperationLogService(HistoryActivity.this).stamp(OperationLogService.OPERATION_LOG_MENU_HISTORY);

                //閲覧履歴ページ遷移
                PreferenceManager.getInstance(HistoryActivity.this);
                Intent mainIntent  = new Intent(HistoryActivity.this, MainActivity.class);
                String url = "http://"+HistoryActivity.this.getResources().getString(R.string.domain)+
                                HistoryActivity.this.getResources().getString(R.string.history_record_url);
                // PAGE_MOVE_URL tells MainActivity to load EXTRA_GENERAL_URL rather than a goods
                // page.
                mainIntent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
                mainIntent.putExtra(EXTRA_GENERAL_URL, url);
                startActivity(mainIntent);
            }
        });

        /* 最新の商品を取得 */
        goods = new GoodsBrowseLogService(this).getLog(GoodsBrowseLogService.PAGE_DETAIL, GOODS_MAX_COUNT);
        // A null or empty log only shows a toast; the list is left without an adapter or click
        // listener.
        if(goods == null || goods.length <= 0) {
            Toast.makeText(HistoryActivity.this, getString(R.string.text_history_no_history), Toast.LENGTH_LONG).show();
        } else {
            /* 商品を表示 */
            historyList = (ListView) findViewById(R.id.listview_history);
            historyList.setAdapter(new HistoryGoodsAdapter(this, goods));
            historyList.setOnItemClickListener(mOnItemClickListener);
        }
    }

    /**
     * Runs each time the activity becomes visible. Titles already in titleMap are reused, so a
     * restart does not refetch them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //タイトル取得
        new AsyncTask<Goods, Integer, Map<Integer, String>>() {
            // Filled on the worker thread and read in onProgressUpdate, which runs after each
            // publishProgress for that id.
            HashMap<Integer, String> resultMap = new HashMap<Integer, String>();
            @Override
            protected Map<Integer, String> doInBackground(Goods... params) {
                ItemInfoService itemInfoService = new ItemInfoService(getResources());
                for(Goods item : params) {
                    // A cached title skips the network call but still publishes progress, so the
                    // row is refreshed.
                    if(titleMap.containsKey(item.id)) {
                        resultMap.put(item.id, titleMap.get(item.id));
                    } else {
                        String title = null;
                        try {
                            ItemInfo itemInfo = itemInfoService.getItemInfo(item.id);
                            // Every failure below maps to the same error string. That string is
                            // cached in titleMap as well, so a later onStart shows it again rather
                            // than retrying.
                            title = itemInfo.item_title;
                        } catch (IOException e) {
                            title = getString(R.string.text_history_title_error);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            title = getString(R.string.text_history_title_error);
                        } catch (MaintenanceException e) {
                            e.printStackTrace();
                            title = getString(R.string.text_history_title_error);
                        } catch (ApiFaultException e) {
                            e.printStackTrace();
                            title = getString(R.string.text_history_title_error);
                        }
                        resultMap.put(item.id, title);
                        titleMap.put(item.id, title);
                    }
                    // Called after both maps hold the title, so the UI thread can always read it
                    // by id.
                    publishProgress(item.id);
                }
                return resultMap;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Rows are tagged with their goods id in getView. The result is null when the row
                // is off screen; getView then takes the title from titleMap when the row is bound
                // again.
                View listViewitem = historyList.findViewWithTag(values[0]);
                if(listViewitem != null) {
                    TextView tvTitle = (TextView)listViewitem.findViewById(R.id.tvHistoryItemTitle);
                    tvTitle.setText(resultMap.get(values[0]));
                }
            }

            @Override
            protected void onPostExecute(Map<Integer, String> result) {
                super.onPostExecute(result);
            }
        }.execute(goods);
    }

    /**
     * アイテムをクリックしたときの挙動を定義。
     */
    private AdapterView.OnItemClickListener mOnItemClickListener =  new AdapterView.OnItemClickListener() {
        // The id here comes from HistoryGoodsAdapter.getItemId, which is the goods id, and it is
        // used as the key for the DAO lookup.
        @Override
        public void onItemClick(AdapterView<?> parent,
            View view,
            int position,
            long id) {
                //選択されたアイテムの詳細を表示する
                GoodsBrowseLogDao dao = new GoodsBrowseLogDao(HistoryActivity.this.getApplication());
                GoodsBrowseLog browseLog = dao.get((int)id);

                //履歴の詳細ページ遷移
                Intent mainIntent  = new Intent(HistoryActivity.this, MainActivity.class);
                // PAGE_MOVE_GOODS makes MainActivity open the detail URL stored in the log entry.
                mainIntent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_GOODS);
                mainIntent.putExtra(GOODS_DETAIL_URL, browseLog.itemURL);
                startActivity(mainIntent);
        }
    };

    /**
     * 商品表示用Adapter
     */
    class HistoryGoodsAdapter extends BaseAdapter {
        /**
         * Returned by getItemId when the adapter holds no array.
         */
        private static final long INVALID_ID = -1L;

        private Goods[] goodsArray;
        private LayoutInflater inflater;

        public HistoryGoodsAdapter(Activity activity, Goods[] goods) {
            inflater = activity.getLayoutInflater();
            this.goodsArray = goods;
        }

        @Override
        public int getCount() {
            // A null array gives an empty list instead of an exception.
            return (goodsArray != null) ? goodsArray.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return (goodsArray != null) ? goodsArray[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return (goodsArray != null) ? goodsArray[position].id : INVALID_ID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set again on each bind.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.history_item, null);
            }
            // Rows alternate backgrounds: positions 0, 2 and 4 get the gray drawable, and 1, 3 and
            // 5 get the plain one.
            if(position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.color_click_gray);
            } else {
                convertView.setBackgroundResource(R.drawable.color_click);
            }
            Goods goods = goodsArray[position];

            //サムネイル表示
            SelfLazyLoadImageView lliv = (SelfLazyLoadImageView)convertView.findViewById(R.id.ivItemImage);

            // A thumbnail string that is not a valid URL shows the no-image drawable. Otherwise a
            // loading placeholder is shown while the view loads the image through the shared
            // imageCache.
            try {
                URL url = new URL(goods.thumbnailURL);
                lliv.setLoadingImage(getResources().getDrawable(R.drawable.image_cache_loading));
                lliv.setImageUrl(url, imageCache);
            } catch (MalformedURLException e) {
                lliv.setImageResource(R.drawable.image_cache_no_image);
            }

            // 商品名
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvHistoryItemTitle);

            // Until the background task has stored a title for this id, the row shows the loading
            // text.
            if(titleMap != null) {
                String title = titleMap.get(goods.id);
                if(title != null) {
                    tvTitle.setText(title);
                } else {
                    tvTitle.setText(getString(R.string.text_history_title_loading));
                }
            } else {
                tvTitle.setText(getString(R.string.text_history_title_loading));
            }
            // The tag is overwritten on every bind, so a recycled row can be found only by the
            // goods it currently shows.
            convertView.setTag(goods.id);

            return convertView;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.option_menu_native, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The history entry of the shared option menu is disabled on this screen.
        MenuItem historyMenu = menu.findItem(R.id.option_menu_history);
        historyMenu.setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }

}
