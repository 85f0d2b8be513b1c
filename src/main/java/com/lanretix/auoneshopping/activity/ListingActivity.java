/*
 * Shows a paged product listing for a category, a keyword or a filter set, in one-column list mode
 * or two-column grid mode. init reads the query from the intent and calls clearAdapter, which
 * empties ListingAdapter. The adapter then draws an extra placeholder row, and drawing that row
 * requests the next page, so pages load as the user scrolls. A keyword query also fetches one
 * promotion row for the top of the list. adapterLock guards the adapter's items across callbacks,
 * and filterLock guards subCategories, which the filter button waits for before it opens the
 * filter screen.
 */
package com.lanretix.auoneshopping.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.Category;
import com.lanretix.auoneshopping.entity.DownloadableIcon;
import com.lanretix.auoneshopping.entity.ListingFilterInfo;
import com.lanretix.auoneshopping.entity.ListingGoods;
import com.lanretix.auoneshopping.entity.Promotion;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.ApiCallUtil4Activity;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.FavoritesService;
import com.lanretix.auoneshopping.service.FavoritesService.Status;
import com.lanretix.auoneshopping.service.ListingService;
import com.lanretix.auoneshopping.service.MaintenanceException;
import com.lanretix.auoneshopping.service.PromotionService;
import com.lanretix.auoneshopping.util.BitmapDownloader;
import com.lanretix.auoneshopping.widget.LazyLoadImageView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 商品情報画面
 * 注意：通常使用しない別スレッドからgridView内部のItem等を呼び出す場合があるのでsynchronizedで排他処理を行う
 */
public class ListingActivity extends BaseActivity {

    /**
     * Extras that init reads when no "filter_info" extra is present; doSearch sets all three when
     * it restarts this activity with a new keyword.
     */
    public static final String EXTRA_CATEGORY = "listing_category";
    public static final String EXTRA_CATEGORY_NAME = "listing_category_name";
    public static final String EXTRA_KEYWORD = "listing_keyword";

    /**
     * Its column count is 1 in list mode and 2 in grid mode, set by the toggle.
     */
    GridView gridView;
    ListingAdapter adapter;
    TextView tvTotalCount;

    ListingService listingService;

    /**
     * Display label of the chosen sort option, one of OrderAdapter's items; the page request maps
     * it to the API order value.
     */
    String order;
    String keyword;
    Integer categoryId;
    String categoryName;
    /**
     * Filter state passed to every listing call and to ListingFilterActivity; init always leaves
     * it non-null, building one from the plain extras when none came in.
     */
    ListingFilterInfo info;

    /**
     * Stays null until a page answer or its onFinally publishes a list; the filter button's
     * background wait loops on that null.
     */
    ArrayList<Category.SubCategory> subCategories;

    /**
     * Guards the adapter's item list, which the toggle, the promotion callback and page results
     * all change.
     */
    Object adapterLock = new Object(); // listする前に要求する
    /**
     * Monitor for subCategories: the filter task waits on it, and the page-load callbacks notify
     * on it.
     */
    Object filterLock = new Object();

    PromotionService promotionService;

    /**
     * Built during field initialisation on the UI thread, so runnables posted to it run on the
     * main looper.
     */
    Handler handler = new Handler();

    /**
     * Kept apart from the page items so the toggle can take it out in grid mode and put it back at
     * position 0 in list mode; init resets it to null.
     */
    ListingGoods promotionItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.listing);

        // Activityをアクションバー対応に
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);

        // 起動時にキーボードを表示しない指定
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        gridView = (GridView) findViewById(R.id.gridView1);
        adapter = new ListingAdapter(this, R.layout.listing_line);
        gridView.setAdapter(adapter);

        // 件数欄
        tvTotalCount = (TextView) findViewById(R.id.tvCount);

        // 並び替えボタン
        final Button btnOrder = (Button) findViewById(R.id.buttonOrder);
        // The first sort label is the default, so the first page load uses that order.
        final OrderAdapter orderAdapter = new OrderAdapter(this);
        order = orderAdapter.getItem(0);
        btnOrder.setText(order);
        btnOrder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog preselects the current order by its position in orderAdapter.
                new AlertDialog.Builder(ListingActivity.this)
                        .setTitle(R.string.label_filter_order)
                        .setSingleChoiceItems(
                                orderAdapter,
                                orderAdapter.getPosition(order),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        order = orderAdapter.getItem(which);
                                        btnOrder.setText(order);
                                        dialog.dismiss();
                                        // Empties the adapter so paging restarts from the first
                                        // page with the new sort.
                                        clearAdapter();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // グリッド・リスト切り替えボタン
        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButtonColumns);
        toggleButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checked means grid mode, where the promotion row is taken out; unchecked
                        // means list mode, where it goes back in front. gridIsChecked is written
                        // inside the same lock the promotion callback checks it under, so that
                        // callback sees the state from either before or after the swap.
                        synchronized (adapterLock) { // adapterへのgridの検索中のアダプタの追加を避ける
                            if (isChecked) {
                                if (promotionItem != null) {
                                    adapter.remove(promotionItem);
                                }
                                gridView.setNumColumns(2);
                            } else {
                                if (promotionItem != null) {
                                    adapter.insert(promotionItem, 0);
                                }
                                gridView.setNumColumns(1);
                            }
                            gridIsChecked = isChecked;
                        }
                    }
                });

        // アイコンの意味ボタン
        Button buttonQuestion = (Button) findViewById(R.id.buttonQuestion);
        buttonQuestion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity on a URL built from the domain and icon-page resources; the
                // page-move extras tell it to show that URL.
                Intent intent = new Intent(ListingActivity.this, MainActivity.class);
                final String url = "http://"
                        + getResources().getString(R.string.domain)
                        + getResources().getString(R.string.listing_icon_url);
                intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
                intent.putExtra(EXTRA_GENERAL_URL, url);
                startActivity(intent);
            }
        });

        // サービス生成
        listingService = new ListingService();
        promotionService = new PromotionService(getResources());

        // リロードボタン
        View btnReload = findViewById(R.id.button_reload);
        // The reload button is never shown on this screen.
        btnReload.setVisibility(View.GONE);

        // 検索ボタン
        final Button searchButton = (Button) findViewById(R.id.button_search);
        final EditText etKeyword = (EditText) findViewById(R.id.editText_keyword);
        // キーワード検索部分でEnter押下の場合
        etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action runs the search; returning false for other actions
                // leaves them to the editor.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(etKeyword, v);
                    return true;
                }
                return false;
            }
        });
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(etKeyword, v);
            }
        });

        // 詳細設定ボタン
        Button buttonFilter = (Button) findViewById(R.id.buttonFilter);
        buttonFilter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background step waits for sub-categories, and onPostExecute then opens
                // ListingFilterActivity with the current filter info.
                AsyncTask<Void, Void, ArrayList<Category.SubCategory>> task = new AsyncTask<Void, Void, ArrayList<Category.SubCategory>>() {

                    @Override
                    protected ArrayList<Category.SubCategory> doInBackground(
                            Void... params) {
                        synchronized (filterLock) {
                            try {
                                // This blocks until the first page load has published
                                // subCategories, which it does whatever its outcome (an empty
                                // list when it failed or returned none). Each wait is capped at
                                // twice the API timeout, and the loop re-checks, so a lost notify
                                // only delays the task and does not hang it.
                                while (subCategories == null) {
                                    // Object.wait takes milliseconds, so the resource value is
                                    // treated as milliseconds here.
                                    int wait = getResources().getInteger(R.integer.api_timeout) * 2;
                                    filterLock.wait(wait);
                                }
                                return subCategories;
                            } catch (InterruptedException e) {
                                // On interrupt the task still completes, and onPostExecute opens
                                // the filter screen anyway.
                                return null;
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(
                            ArrayList<Category.SubCategory> result) {
                        Intent intent = new Intent(ListingActivity.this,
                                ListingFilterActivity.class);
                        intent.putExtra("filter_info", info);
                        intent.putExtra("subcategory", subCategories);
                        startActivity(intent);
                    }

                };
                task.execute();
            }
        });

        init(getIntent());
    }

    /**
     * Disables the search button while it works and hides the keyboard. It validates the input,
     * then restarts this activity with the category and keyword. The finally block re-enables the
     * button on every path, including the early return after an error dialog.
     */
    void doSearch(EditText etKeyword, View v) {
        final Button searchButton = (Button) findViewById(R.id.button_search);
        searchButton.setEnabled(false);
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    v.getWindowToken(), 0);
            String input = etKeyword.getText().toString();
            // A return of 0 means the input passed; any other value is a string resource id for
            // the error message.
            int messageId = SearchValidator.validate(input);
            if (messageId != 0) {
                showErrorDialog(getString(messageId));
                return;
            }
            keyword = input;
            // Starts this same class. When the running instance receives the intent, onNewIntent
            // reloads it with the new query.
            Intent intent = new Intent(ListingActivity.this,
                    ListingActivity.class);
            intent.putExtra(EXTRA_CATEGORY, categoryId);
            intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
            intent.putExtra(EXTRA_KEYWORD, keyword);
            startActivity(intent);
        } finally {
            searchButton.setEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the running instance with the new intent's query instead of keeping the old one.
        init(intent);
    }

    void init(Intent intent) {

        // Without this reset, the toggle could put back a promotion that belongs to the previous
        // query.
        promotionItem = null;

        // A ListingFilterInfo extra takes precedence, and its fields supply category, name and
        // keyword.
        info = (ListingFilterInfo) intent.getSerializableExtra("filter_info");

        if (info != null) {
            categoryId = info.categoryId;
            categoryName = info.categoryName;
            keyword = info.keyword;
        } else {
            // -1 marks a missing extra and becomes null, so the listing call gets no category; for
            // example, a keyword-only search intent gives -1, then null.
            categoryId = intent.getIntExtra(EXTRA_CATEGORY, -1);
            if (categoryId == -1) {
                categoryId = null;
            }
            categoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME);
            keyword = intent.getStringExtra(EXTRA_KEYWORD);

            info = new ListingFilterInfo();
            info.categoryId = categoryId;
            info.categoryName = categoryName;
            info.keyword = keyword;
        }

        TextView title = (TextView) findViewById(R.id.textView_title);
        // A non-empty keyword becomes the title; otherwise the category name is used.
        if (keyword != null && keyword.length() > 0) {
            title.setText(keyword);
        } else {
            title.setText(categoryName);
        }

        // Refills the search box so the user sees the query being listed.
        if (keyword != null) {
            EditText etKeyword = (EditText) findViewById(R.id.editText_keyword);
            etKeyword.setText(keyword);
        }

        // The adapter is emptied and reloads through its placeholder row. The no-data message is
        // then hidden and the grid shown again, undoing a previous zero-result screen.
        clearAdapter();
        findViewById(R.id.tv_listing_nodata).setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

    }

    void clearAdapter() {
        // clear() also resets loadedPage, hasMore and loadingFlag, so the next getView draws the
        // placeholder row again and reloads from page 1 with the current order and query.
        synchronized (adapterLock) {
            adapter.clear();
        }

        // Only keyword queries get a promotion; category-only listings skip this call.
        if (keyword != null && keyword.length() > 0) {

            ApiCallUtil4Activity<Promotion> task = new ApiCallUtil4Activity<Promotion>(
                    ListingActivity.this) {

                @Override
                protected Promotion proc() throws InterruptedException,
                        IOException, MaintenanceException, ApiFaultException {
                    return promotionService.getKeywordPromotion(keyword);
                }

                @Override
                protected void onSuccess(Promotion result) {
                    if (result != null && result.promos != null
                            && !result.promos.isEmpty()) {
                        // Shuffling and then taking the first entry picks one promotion at random;
                        // with three promos, each is equally likely to head the list.
                        Collections.shuffle(result.promos);
                        // 先頭に差し込むキャンペーン情報をランダムは並び替える
                        promotionItem = new ListingGoods();
                        promotionItem.promotionFlag = true;
                        promotionItem.promotion = result.promos.get(0);

                        synchronized (adapterLock) { // スレッドセーフ
                            // In grid mode the row is only kept in promotionItem, and the toggle
                            // inserts it when the user switches to list mode.
                            if (gridIsChecked == false) {
                                // すでに先頭にキャンペーン情報が入っている場合は差し替える
                                if (adapter.getRawCount() > 0) {
                                    ListingGoods item = adapter.getItem(0);
                                    if (item.promotionFlag) {
                                        adapter.remove(item);
                                    }
                                }
                                adapter.insert(promotionItem, 0);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                protected void onFinally() {
                    // Posted through the handler so the button is re-enabled on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final Button searchButton = (Button) findViewById(R.id.button_search);
                            searchButton.setEnabled(true);
                        }
                    });
                }
            };
            task.execute();
        }
    }

    /**
     * Read from getView and from callbacks and written by the toggle; volatile makes each write
     * visible to those readers.
     */
    volatile boolean gridIsChecked;

    /**
     * Sort labels in a fixed order, with index 0 the default. The labels must be the same strings
     * the page request compares against when it builds the API order value.
     */
    static class OrderAdapter extends ArrayAdapter<String> {
        public OrderAdapter(Context context) {
            super(context, R.layout.slim_spinner_dropdown_item);

            Resources resources = context.getResources();
            add(resources.getString(R.string.sort_ppop30_d));
            add(resources.getString(R.string.sort_pdeal_d));
            add(resources.getString(R.string.sort_price_a));
            add(resources.getString(R.string.sort_price_d));
            add(resources.getString(R.string.sort_bprate_d));
            add(resources.getString(R.string.sort_rvavg_d));
            add(resources.getString(R.string.sort_rvnum_d));
        }
    }

    /**
     * Holds the loaded items and adds one virtual row while more pages remain. Drawing that row
     * starts the next page request, so paging depends on getView reaching the last position.
     */
    class ListingAdapter extends ArrayAdapter<ListingGoods> {

        /**
         * hasMore turns false after the last page or a null answer; loadedPage is -1 until a page
         * arrives; cleared counts resets so stale answers can be spotted.
         */
        volatile boolean hasMore = true;
        volatile boolean loadingFlag;
        volatile int maxPage = -1;
        volatile int loadedPage = -1;
        volatile int cleared;
        private boolean shownProgressDialog;

        public ListingAdapter(Context context, int viewResourceId) {
            super(context, viewResourceId);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final View view;

            // With 20 items and hasMore true, getCount is 21, so position 20 is the placeholder.
            if (hasMore && position == getCount() - 1) {
                TextView textView = new TextView(ListingActivity.this);
                view = textView;
                textView.setText("読み込み中…");

                // Only one page request may be in flight. The flag is set here and cleared in
                // onSuccess once the items are added, or by clear() for a new query, so repeated
                // getView calls for the placeholder row do not start duplicate requests.
                if (!loadingFlag) {
                    loadingFlag = true;

                    ApiCallUtil4Activity<ListingService.ListtingResult> call = new ApiCallUtil4Activity<ListingService.ListtingResult>(
                            ListingActivity.this) {

                        // Fixed when the call is built: the first request sends null, and later
                        // ones ask for loadedPage + 1, so after page 2 it asks for 3.
                        Integer targetPage = loadedPage < 0 ? null : loadedPage + 1;

                        // The clears so far: an answer made stale by a later clear is dropped.
                        int query = cleared;

                        @Override
                        protected ListingService.ListtingResult proc()
                                throws InterruptedException, IOException,
                                MaintenanceException, ApiFaultException {
                            // This local shadows the activity field; it holds the API value, not
                            // the display label.
                            String order = null;

                            String tmp = ListingActivity.this.order;
                            // Each known label maps to an API order value; a label that matches
                            // none leaves order null.
                            if (getString(R.string.sort_ppop30_d).equals(tmp)) {
                                order = "ppop30,D";
                            } else if (getString(R.string.sort_pdeal_d).equals(tmp)) {
                                order = "pdeal,D";
                            } else if (getString(R.string.sort_price_a).equals(tmp)) {
                                order = "price,A";
                            } else if (getString(R.string.sort_price_d).equals(tmp)) {
                                order = "price,D";
                            } else if (getString(R.string.sort_bprate_d).equals(tmp)) {
                                order = "bprate,D";
                            } else if (getString(R.string.sort_rvavg_d).equals(tmp)) {
                                order = "rvavg,D";
                            } else if (getString(R.string.sort_rvnum_d).equals(tmp)) {
                                order = "rvnum,D";
                            }

                            return listingService.listing(getResources(),
                                    categoryId, keyword, order, targetPage, info);
                        }

                        @Override
                        protected void onSuccess(
                                ListingService.ListtingResult result) {
                            // The answer belongs to a query that a later clear replaced, so it is
                            // ignored.
                            if (query != cleared) {
                                return;
                            }
                            try {
                                if (result == null) {
                                    // Ends paging so the placeholder row disappears; the finally
                                    // block still runs.
                                    hasMore = false;
                                    return;
                                }
                                tvTotalCount.setText(result.totalCount + "件");

                                // A null target page asked for the first page, so it is recorded
                                // as page 1.
                                if (targetPage == null) {
                                    loadedPage = 1;
                                } else {
                                    loadedPage = targetPage;
                                }

                                maxPage = result.totalPage;

                                // With loadedPage 3 and maxPage 3, hasMore becomes false and the
                                // placeholder goes; with 1 of 3, it stays and the next request
                                // asks for page 2.
                                hasMore = loadedPage >= maxPage ? false : true;

                                synchronized (adapterLock) {
                                    for (ListingGoods item : result.items) {
                                        adapter.add(item);
                                    }
                                    adapter.notifyDataSetChanged();
                                }

                                // Lets the placeholder, if it is drawn again, request the next
                                // page.
                                loadingFlag = false;

                                synchronized (filterLock) {
                                    // A null list is replaced by an empty one so that the filter
                                    // task's wait loop can exit.
                                    subCategories = result.subCategories;
                                    if (subCategories == null) {
                                        subCategories = new ArrayList<Category.SubCategory>();
                                    }
                                    filterLock.notifyAll();
                                }
                            } finally {
                                // This runs in finally so the no-data message still replaces the
                                // grid, and the dialog closes, even after a null result or if
                                // adding the items above throws. The message applies only when the
                                // server reports zero results.
                                if (result != null && result.totalCount == 0) {
                                    ListingActivity.this.gridView.setVisibility(View.GONE);
                                    View v = ListingActivity.this
                                            .findViewById(R.id.tv_listing_nodata);
                                    v.setVisibility(View.VISIBLE);
                                }
                                if (shownProgressDialog) {
                                    shownProgressDialog = false;
                                    dismissProgressDialog();
                                }
                            }
                        }

                        @Override
                        protected void onFinally() {
                            // A failed or null answer publishes no sub-categories; the filter
                            // button's wait ends all the same. A stale one leaves it to the new
                            // query's answer.
                            synchronized (filterLock) {
                                // Only the current query may fill in subCategories; notifyAll
                                // still wakes any waiter so it can re-check.
                                if (subCategories == null && query == cleared) {
                                    subCategories = new ArrayList<Category.SubCategory>();
                                }
                                filterLock.notifyAll();
                            }
                        }

                    };

                    // The placeholder at position 0 means the list is empty, which is a fresh
                    // query's first page, so a progress dialog is shown; later pages show only the
                    // text row.
                    if (position == 0) {
                        shownProgressDialog = true;
                        showProgressDialog();
                    }

                    call.execute();
                }
            } else {
                final ListingGoods item = getItem(position);

                if (item.promotionFlag) {
                    view = createPromotionView(item);
                } else {
                    if (gridIsChecked) {
                        view = createGridView(item);
                    } else {
                        view = createLineView(item, position);
                    }
                }
            }

            return view;
        }

        @Override
        public int getCount() {
            // The extra count is the placeholder row, present only while more pages may come.
            int count = super.getCount();
            return hasMore ? count + 1 : count;
        }

        /**
         * Real items only, used where the placeholder must not be counted, such as before
         * getItem(0).
         */
        public int getRawCount() {
            return super.getCount();
        }

        @Override
        public void clear() {
            loadedPage = -1;
            hasMore = true;
            // A request still out is for the old query: its answer is dropped and a new one may go.
            loadingFlag = false;
            // Each in-flight request compares its saved count with this value and drops its answer
            // if they differ.
            cleared++;
            super.clear();
        }

        /**
         * Inflates the promotion row, orders its image from BitmapDownloader and sets its text. A
         * malformed image URL just leaves the image out. When there is a link, a tap opens
         * MainActivity on the domain plus that link.
         */
        View createPromotionView(final ListingGoods item) {
            View ret = getLayoutInflater().inflate(
                    R.layout.listing_promotion, null);

            ret.setBackgroundResource(R.drawable.color_click_promotion);

            if (item.promotion != null) {
                if (item.promotion.image_url != null) {
                    try {
                        URL url = new URL(item.promotion.image_url);
                        LazyLoadImageView llv = (LazyLoadImageView)ret.findViewById(R.id.ivItemImage);

                        BitmapDownloader downloader = BitmapDownloader
                                .getInstance(getResources());

                        downloader.orderDownloadBitmap(url, llv);

                    } catch (MalformedURLException e) {
                    }
                }
                if (item.promotion.text1 != null) {
                    TextView tvItemTitle = (TextView) ret.findViewById(R.id.tvItemTitle);
                    tvItemTitle.setText(item.promotion.text1);
                }
            }

            if (item.promotion.link_url != null) {
                ret.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ListingActivity.this, MainActivity.class);
                        intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
                        intent.putExtra(EXTRA_GENERAL_URL, 
                                "http://" + getResources().getString(R.string.domain) + item.promotion.link_url);
                        startActivity(intent);
                    }
                });
            }

            return ret;
        }

        /**
         * Grid-mode cell: the shared setup from initGridView, plus the grid variant of the
         * favorite background.
         */
        View createGridView(final ListingGoods item) {
            View ret = getLayoutInflater().inflate(R.layout.listing_grid, null);

            initGridView(ret, item);

            ret.setBackgroundResource(R.drawable.color_click);

            View favorite = ret.findViewById(R.id.buttonFavorite);
            // ADDED and ALREADY get fixed backgrounds; any other state uses the state-list
            // drawable.
            switch (item.favorite) {
            case ADDED:
                favorite.setBackgroundResource(R.drawable.btn_favorite_added_g);
                break;
            case ALREADY:
                favorite.setBackgroundResource(R.drawable.btn_favorite_already_g);
                break;
            default:
                favorite.setBackgroundResource(R.drawable.btn_favorite_g_state);
                break;
            }

            return ret;

        }

        /**
         * List-mode row: the shared setup plus the title, review stars and text, status and
         * payment icons, and the shop name.
         */
        View createLineView(final ListingGoods item, int position) {
            View ret = getLayoutInflater().inflate(R.layout.listing_line, null);

            initGridView(ret, item);

            View favorite = ret.findViewById(R.id.buttonFavorite);
            switch (item.favorite) {
            case ADDED:
                favorite.setBackgroundResource(R.drawable.btn_favorite_added_l);
                break;
            case ALREADY:
                favorite.setBackgroundResource(R.drawable.btn_favorite_already_l);
                break;
            default:
                favorite.setBackgroundResource(R.drawable.btn_favorite_l_state);
                break;
            }

            // Rows alternate backgrounds, with even positions gray. The position includes any
            // promotion row at the top.
            if (position % 2 == 0) {
                ret.setBackgroundResource(R.drawable.color_click_gray);
            } else {
                ret.setBackgroundResource(R.drawable.color_click);
            }

            TextView tvItemTitle = (TextView) ret.findViewById(R.id.tvItemTitle);
            tvItemTitle.setText(item.itemTitle);

            // レビューの欄を追加
            LinearLayout layoutRate = (LinearLayout) ret.findViewById(R.id.layoutRate);
            if (item.rvstarIcon != null) {
                LazyLoadImageView lliv = item.rvstarIcon
                        .createLazyLoadImageView(ListingActivity.this);
                if (lliv != null) {
                    layoutRate.addView(lliv);
                }
            }

            // テキストも追加
            TextView tvReview = new TextView(ListingActivity.this);
            // Shows the two review strings joined together when either is non-empty.
            if (!item.rvavg.equals("") || !item.rvnum.equals("")) {
                tvReview.setText(item.rvavg + item.rvnum);
                layoutRate.addView(tvReview);
            }

            // ステータスアイコン
            LinearLayout fieldStatus = (LinearLayout) ret
                    .findViewById(R.id.layoutStatus);
            if (item.statusIcons != null) {
                // Icons whose createLazyLoadImageView returns null are skipped.
                for (DownloadableIcon d : item.statusIcons) {
                    LazyLoadImageView lliv = d
                            .createLazyLoadImageView(ListingActivity.this);
                    if (lliv != null) {
                        fieldStatus.addView(lliv);
                    }
                }
            }

            // 支払い方法アイコン
            LinearLayout fieldPayment = (LinearLayout) ret
                    .findViewById(R.id.layoutPayment);
            if (item.dealTypeIcons != null) {
                for (DownloadableIcon d : item.dealTypeIcons) {
                    LazyLoadImageView lliv = d
                            .createLazyLoadImageView(ListingActivity.this);
                    if (lliv != null) {
                        fieldPayment.addView(lliv);
                    }
                }
            }

            if (item.shopName != null) {
                TextView tvShop = (TextView) ret.findViewById(R.id.tvShop);
                tvShop.setText(item.shopName);
            }

            return ret;
        }

        /**
         * Setup shared by both layouts: image download, price display, point fields, the
         * tap-to-detail handler and the favorite button.
         */
        void initGridView(View view, final ListingGoods item) {

            if (item.imageUrl != null) {
                LazyLoadImageView llv = (LazyLoadImageView) view.findViewById(R.id.ivItemImage);
                llv.setFailedImage(getResources().getDrawable(R.drawable.image_cache_no_image));

                BitmapDownloader downloader = BitmapDownloader
                        .getInstance(getResources());
                downloader.orderDownloadBitmap(item.imageUrl, llv);
            }

            // 値段
            TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            TextView tvUsualPrice = (TextView) view
                    .findViewById(R.id.tvUsualPrice);
            TextView tvCurrentPrice = (TextView) view
                    .findViewById(R.id.tvCurrentPrice);

            // With a usual price, two fields show "usual → current"; for example "1000" and "800"
            // give "1000 → " and "800". Otherwise a single price field is shown.
            if (!(item.usualPrice == null || item.usualPrice.length() == 0)) {
                tvUsualPrice.setText(item.usualPrice + " → ");
                tvCurrentPrice.setText(item.currentPrice);

                tvPrice.setVisibility(View.GONE);
                tvUsualPrice.setVisibility(View.VISIBLE);
                tvCurrentPrice.setVisibility(View.VISIBLE);
            } else {
                tvPrice.setText(item.currentPrice);

                tvPrice.setVisibility(View.VISIBLE);
                tvUsualPrice.setVisibility(View.GONE);
                tvCurrentPrice.setVisibility(View.GONE);
            }

            // BP
            if (item.bpValue != null) {
                TextView tvBpValue = (TextView) view
                        .findViewById(R.id.tvBpValue);
                tvBpValue.setText(item.bpValue);

                TextView tvBpRate = (TextView) view.findViewById(R.id.tvBpRate);
                String bpRate = item.bpRate;
                // When the bidders_flag resource is true and mgValue is non-empty, "+" is appended
                // to the rate; for example "1%" becomes "1%+".
                if (getResources().getBoolean(R.bool.bidders_flag)) {
                    bpRate += (item.mgValue != null && item.mgValue
                            .length() != 0) ? "+" : "";
                }
                tvBpRate.setText(bpRate);
            } else {
                ((TextView) view.findViewById(R.id.tvBpValue)).setText("");
                ((TextView) view.findViewById(R.id.tvBpRate)).setText("");
            }

            if (getResources().getBoolean(R.bool.bidders_flag)
                    && item.mgValue != null && item.mgValue.length() != 0) {
                TextView tvMgValue = (TextView) view.findViewById(R.id.tvMgValue);
                tvMgValue.setText(item.mgValue);
            } else {
                ((TextView) view.findViewById(R.id.tvMgValue)).setText("");
            }

            // Opens DetailActivity for this item, with the category name as parent name, or the
            // keyword when there is no category.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ListingActivity.this,
                            DetailActivity.class);
                    intent.putExtra(DetailActivity.EXTRA_DETAIL_ITEM_ID,
                            item.seqExhibitId);
                    String name = (categoryName != null ? categoryName
                            : keyword);
                    intent.putExtra(DetailActivity.EXTRA_DETAIL_PARENT_NAME,
                            name);
                    startActivity(intent);
                }
            });

            final Button buttonFavorite = (Button) view
                    .findViewById(R.id.buttonFavorite);

            buttonFavorite.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    PreferenceManager preferenceManager = PreferenceManager
                            .getInstance(ListingActivity.this);
                    // A user who is not logged in goes to LoginActivity, and no API call is made.
                    if (!preferenceManager.getLoginStatus()) {
                        Intent intent = new Intent(ListingActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                    } else {

                        // Disabled until the answer arrives. After OK or NG it stays disabled and
                        // only its background changes, and NEED_LOGIN opens the login screen.
                        // Other results or null enable it again.
                        buttonFavorite.setEnabled(false);

                        ApiCallUtil4Activity<Status> task = new ApiCallUtil4Activity<Status>(
                                ListingActivity.this) {
                            @Override
                            protected Status proc() throws InterruptedException,
                                    IOException, MaintenanceException,
                                    ApiFaultException {

                                FavoritesService servise = new FavoritesService(
                                        getResources());
                                return servise.favorites(item.seqExhibitId);

                            }

                            @Override
                            protected void onSuccess(Status result) {

                                if (result != null) {
                                    if (result.equals(Status.OK)) {
                                        // Updating item.favorite makes a later redraw of this row,
                                        // in either layout, show the new state.
                                        item.favorite = ListingGoods.FavoriteState.ADDED;
                                        if (gridIsChecked) {
                                            buttonFavorite
                                                    .setBackgroundResource(R.drawable.btn_favorite_added_g);
                                        } else {
                                            buttonFavorite
                                                    .setBackgroundResource(R.drawable.btn_favorite_added_l);
                                        }
                                    } else if (result.equals(Status.NG)) {
                                        item.favorite = ListingGoods.FavoriteState.ALREADY;
                                        if (gridIsChecked) {
                                            buttonFavorite
                                                    .setBackgroundResource(R.drawable.btn_favorite_already_g);
                                        } else {
                                            buttonFavorite
                                                    .setBackgroundResource(R.drawable.btn_favorite_already_l);
                                        }
                                    } else if (result
                                            .equals(Status.NEED_LOGIN)) {
                                        Intent intent = new Intent(
                                                ListingActivity.this,
                                                LoginActivity.class);
                                        startActivity(intent);
                                    } else {
                                        buttonFavorite.setEnabled(true);
                                    }
                                } else {
                                    buttonFavorite.setEnabled(true);
                                }
                            }
                        };

                        task.execute();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the option_menu_native menu resource; returning true shows it.
        getMenuInflater().inflate(R.menu.option_menu_native, menu);
        return true;

    }
}
