/*
 * Shows goods related to a key item as a paged workspace of category lists, three lists per
 * screen, plus a popup with a short detail of a tapped item. A reload can start from an intent
 * URI, the reload listener or the popup's search button. It lays a search animation layer over the
 * gallery, downloads categories on a background task, arranges them outward from the center,
 * builds the screens and removes the layer two seconds later. The flag mSearchAnimLayerInflated
 * acts as the lock for this cycle: while it is set, further reloads and popups are ignored.
 * Tapping a cell or the header image downloads that item's detail into the popup, whose buttons
 * open the full page or reload around that item.
 */
package com.lanretix.auoneshopping.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.adapter.XcsGoodsAdapter;
import com.lanretix.auoneshopping.dao.ImageCacheDao;
import com.lanretix.auoneshopping.dto.CategoryDto;
import com.lanretix.auoneshopping.dto.SimpleDetailGoodsDto;
import com.lanretix.auoneshopping.dto.XcsSearchParamsDto;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;
import com.lanretix.auoneshopping.service.GoodsService;
import com.lanretix.auoneshopping.service.OperationLogService;
import com.lanretix.auoneshopping.util.CategoryUtils;
import com.lanretix.auoneshopping.util.Resolution;

import java.util.ArrayList;
import java.util.List;

import jp.co.belvirio.android.util.utils.ViewUtil;
import jp.co.belvirio.android.util.view.StorageCacheStrategy;
import jp.co.belvirio.android.util.view.Workspace;
import jp.co.belvirio.android.util.view.WorkspaceIndicator;
import jp.co.belvirio.android.util.widget.CacheableImageView;

public class XcsActivity extends BaseActivity {

    private static final String TAG = "XcsActivity";

    /**
     * Each workspace screen holds a left, center and right list, so category i lands on screen i /
     * 3 in column i % 3. Both createWorkspaceScreens and XcsWorkspaceListener rely on this layout.
     */
    static final int CATEGORY_COUNT_PER_PAGE = 3;
    static final int GOODS_COUNT_PER_CATEGORY = 15;

    /**
     * Multipliers for the enlarge layer window. Its width is this many list widths and its height
     * this many thumbnail heights, before each is raised to at least the display size.
     */
    private static final int IMAGE_COUNT_ENLARGE_ANIM_LAYER_854x480 = 15;
    private static final int IMAGE_COUNT_ENLARGE_ANIM_LAYER_800x480 = 15;
    private static final int CATEGORY_COUNT_ENLARGE_ANIM_LAYER_854x480 = 7;
    private static final int CATEGORY_COUNT_ENLARGE_ANIM_LAYER_800x480 = 7;

    /**
     * Defaults returned while a counter has never been stored. Each increment reads and then
     * writes, so the first value actually stored is 2.
     */
    private static final int SHOW_GUIDE_RELOAD_COUNT_DEFAULT = 1;
    private static final int SHOW_SIMPLE_DETAIL_COUNT_DEFAULT = 1;
    /**
     * A popup whose stored show count is at or below this value gets the search-button hint in
     * postSimpleDetailGoodsDownload.
     */
    private static final int SHOW_SIMPLE_DETAIL_COUNT_THRESHOLD = 3;

    /**
     * Deep-link form read by getReloadParams. It carries the item id and an encoded thumbnail URL
     * as query parameters.
     */
    public static final Uri XCS_URI = Uri.parse("com.lanretix.auoneshopping://xcs/");
    public static final String XCS_URI_INTENT_PARAM_ITEM_ID = "item_id";
    public static final String XCS_URI_INTENT_PARAM_ITEM_IMAGE_URL = "item_image_url";

    /**
     * The dialog id and the popup id belong to separate id spaces, showDialog and showPopupWindow,
     * so sharing the value 1 does not clash.
     */
    public static final int DIALOG_DOWNLOAD_ERROR = 1;
    public static final int POPUP_CLICKED_GOODS = 1;

    private Window mWindow;
    private WindowManager mWindowManager;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mPrefEditor;
    private GoodsService mGoodsService;
    private LayoutInflater mLayoutInflater;
    private Resources mResources;
    private OperationLogService mOperationLogService;
    private StorageCacheStrategy mCacheStrategy;
    
    private ViewGroup mRootView;
    private Workspace mXcsWorkspace;
    private WorkspaceIndicator mXcsIndicator;
    private CacheableImageView mXcsHeaderImageView;
    private View mXcsHeaderView;
    /**
     * True while the search animation layer is a child of mRootView. reload and showPopupWindow do
     * nothing while it is set, and only the posted runnable in clearAnimationLayer clears it.
     */
    private boolean mSearchAnimLayerInflated;

    private ViewGroup mEnlargeAnimLayer;
    private WindowManager.LayoutParams mEnlargeLayoutPrams;
    private Resolution mResolution;
    /**
     * Tells clearAnimationLayer whether mEnlargeAnimLayer must be removed through the window
     * manager.
     */
    private boolean mEnlargeAnimLayerAdded;

    private XcsWorkspaceListener mXcsWorkspaceListener;

    /**
     * The item the current gallery is built around. It is replaced on each reload and reused by
     * onReloadListener and the header image click.
     */
    private Goods mKeyGoods;
    /**
     * The item whose popup is open. Its id and positions are logged, and it is used for the detail
     * download and both popup buttons.
     */
    private Goods mClickedGoods;
    /**
     * Image view of the tapped cell: the start point of the next key-goods animation and the
     * source of its drawable. It is null after a header click and after each rebuilt gallery.
     */
    private View mClickedView;

    /**
     * Raw search result in server order, written by GoodsDownloadTask on its worker thread and
     * read on the main thread only after onPostExecute.
     */
    private CategoryDto[] mDownloaded;
    /**
     * The same entries as mDownloaded, rearranged by sortGoods into display order.
     */
    private CategoryDto[] mCategoryDtos;

    /**
     * One adapter per category in mCategoryDtos order, so the adapter index equals screen * 3 +
     * column.
     */
    private List<XcsGoodsAdapter> mGoodsAdapters;

    private SimpleDetailGoodsDto mSimpleDetailGoodsDownloaded;
    private PopupWindow mGoodsDetail;
    private View mSimpleDetailView;
    private Workspace mSimpleDetailWorkspace;
    private ProgressBar mSimpleDetailProgress;
    /**
     * The most recently started detail download. Its identity decides which result onPostExecute
     * accepts.
     */
    private SimpleDetailGoodsDownloadTask mSimpleDetailTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mWindow = getWindow();
        // requestFeature must come before setContentView, or the framework throws.
        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_xcs);

        mWindowManager = getWindowManager();
        mDisplay = mWindowManager.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(mDisplayMetrics);
        // The resolution is read by initEnlargeAnimWindowParams below, so it has to be set first.
        mResolution = Resolution.getDisplayResolution(mDisplay);

        mResources = getResources();

        mGoodsService = new GoodsService(this);
        // One cache strategy instance is shared by the header image and every detail image.
        mCacheStrategy = new ImageCacheDao(this);

        mRootView = (ViewGroup) findViewById(R.id.xcs_gallery);
        mXcsWorkspace = (Workspace) findViewById(R.id.xcs_workspace);
        mXcsWorkspaceListener = new XcsWorkspaceListener(this);
        mXcsWorkspace.setWorkspaceListener(mXcsWorkspaceListener);

        mXcsIndicator = (WorkspaceIndicator) findViewById(R.id.xcs_workspace_indicator);

        mXcsHeaderView = findViewById(R.id.xcs_header);
        mXcsHeaderImageView = (CacheableImageView) findViewById(R.id.xcs_header_cell_image);
        mXcsHeaderImageView.setStorageCacheStrategy(mCacheStrategy);
        mXcsHeaderImageView.setOnClickListener(new HeaderImageClickListener());

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A single editor is kept and committed after each counter increment.
        mPrefEditor = mPreferences.edit();

        mLayoutInflater = LayoutInflater.from(this);

        // The detail popup is created once and reused. onCreatePopupWindow swaps in a freshly
        // inflated content view each time it is shown.
        mGoodsDetail = new PopupWindow(this);
        mGoodsDetail.setTouchable(true);
        mGoodsDetail.setFocusable(true);
        mGoodsDetail.setOutsideTouchable(true);
        mGoodsDetail.setAnimationStyle(R.style.Animations_XcsDetailWindow);

        mOperationLogService = new OperationLogService(this);

        // Must follow the mResolution and mResources assignments above, both of which it reads.
        initEnlargeAnimWindowParams();

        mResources = getResources();

        ImageButton closeButton = (ImageButton) findViewById(R.id.xcs_header_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XcsActivity.this.finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false suppresses the options menu for this screen.
        return false;
    }

    @Override
    protected void onResume() {

        super.onResume();

        Intent intent = getIntent();
        if (intent != null) {
            // Reloads once for each delivered intent. Clearing it afterwards keeps a later resume,
            // such as a return from MainActivity, from searching again.
            reload(intent);
            setIntent(null);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the intent. The reload itself runs in the onResume that follows.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, including returns from other activities, whereas a reload needs a
        // new intent.
        mOperationLogService.stamp(OperationLogService.OPERATION_LOG_START_XCS);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Posted with no delay, so the search layer goes away even while a download is still
        // running. That download's later result still rebuilds the gallery through postReload.
        clearAnimationLayer();

        if (mGoodsDetail != null && mGoodsDetail.isShowing()) {
            mGoodsDetail.dismiss();
        }

    }

    @Override
    protected void onReloadListener() {
        // Repeats the search around the current key item, which the first reload in onResume has
        // set. Category and drawable stay unset, so the header loads from the URL.
        super.onReloadListener();
        XcsSearchParamsDto params = new XcsSearchParamsDto();
        params.operationId = OperationLogService.OPERATION_LOG_RELOAD_XCS;
        params.goodsId = mKeyGoods.id;
        params.thumbnailUrl = mKeyGoods.thumbnailURL;
        reload(params);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_DOWNLOAD_ERROR:
                // Used for both gallery and detail download failures. OK is its only button, and
                // it also finishes the activity.
                dialog = new AlertDialog.Builder(XcsActivity.this)
                    .setMessage(getString(R.string.message_xcs_network_error))
                    .setPositiveButton("OK", new NetworkErrorDialogListener())
                    .create();
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Sizes the popup and centers it in the area below the content's top offset. Example: display
     * 480x854, top 50 gives width 470 and x 5; height (804 * 0.86) = 691 and y (804 - 691) / 2 +
     * 50 = 106. The show counter is bumped here, before the detail download can finish.
     */
    protected void showPopupWindow(int id) {
        // Ignored while a search is animating, so a tap during a reload neither logs nor
        // downloads.
        if (!mSearchAnimLayerInflated) {
            PopupWindow popupWindow = onCreatePopupWindow(id);
            if (popupWindow != null) {
                View content = getWindow().findViewById(android.R.id.content);
                int top = content.getTop();
                Display display = getWindowManager().getDefaultDisplay();
                int displayWidth = display.getWidth();
                int displayHeight = display.getHeight();
                int windowWidth = (int) (displayWidth * 0.98);
                int windowHeight;
                switch (id) {
                    case POPUP_CLICKED_GOODS :
                        // The goods popup takes 86% of the height below the top offset. Any other
                        // id would take all of it.
                        windowHeight = (int) ((displayHeight - top) * 0.86);
                        break;
                    default :
                        windowHeight = displayHeight - top;
                        break;
                }
                int x = (displayWidth - windowWidth) / 2;
                int y = (displayHeight - top - windowHeight) / 2 + top;
                popupWindow.setWidth(windowWidth);
                popupWindow.setHeight(windowHeight);
                popupWindow.showAtLocation(mRootView, Gravity.NO_GRAVITY, x, y);
                incrementShowSimpleDetail();
            }
        }
    }

    /**
     * Starts the detail download for mClickedGoods and gives the popup a fresh content view, with
     * its progress bar showing. postSimpleDetailGoodsDownload fills that view when the task ends.
     * Unknown ids return null, which makes showPopupWindow do nothing.
     */
    protected PopupWindow onCreatePopupWindow(int id) {
        PopupWindow popupWindow = null;
        switch (id) {
            case POPUP_CLICKED_GOODS :
                mOperationLogService.stamp(OperationLogService.OPERATION_LOG_RELOAD_SIMPLE_DETAIL,
                    mClickedGoods.id, mKeyGoods.id, mClickedGoods.xPosition, mClickedGoods.yPosition);
                // The previous detail is cleared, and only the latest task's result is used, so a
                // late result from an earlier popup is not confused with the new one.
                mSimpleDetailGoodsDownloaded = null;
                mSimpleDetailTask = new SimpleDetailGoodsDownloadTask();
                mSimpleDetailTask.execute(mClickedGoods.id);
                // The result cannot arrive before these views exist, because onPostExecute runs on
                // the main thread after this call returns.
                mSimpleDetailView = mLayoutInflater.inflate(R.layout.xcs_detail, null, false);
                mSimpleDetailWorkspace = (Workspace) mSimpleDetailView.findViewById(R.id.xcs_detail_workspace);
                mSimpleDetailProgress = (ProgressBar) mSimpleDetailView.findViewById(R.id.xcs_detail_progress);
                mGoodsDetail.setContentView(mSimpleDetailView);
                popupWindow = mGoodsDetail;
                break;
        }
        return popupWindow;
    }

    /**
     * A missing or non-numeric item_id yields goodsId -1, because parseInt throws for both and the
     * catch maps the failure. Without intent data, goodsId and thumbnailUrl keep the dto's
     * defaults. categoryId and thumbnailDrawable are never set here.
     */
    private XcsSearchParamsDto getReloadParams(Intent intent) {

        XcsSearchParamsDto params = new XcsSearchParamsDto();
        params.operationId = OperationLogService.OPERATION_LOG_RELOAD_XCS;

        if (intent != null && intent.getData() != null) {
            String itemId = intent.getData().getQueryParameter(XCS_URI_INTENT_PARAM_ITEM_ID);
            try {
                params.goodsId = Integer.parseInt(itemId);
            } catch (Exception e) {
                params.goodsId = -1;
            }
            // Uri.decode runs on top of getQueryParameter's own decoding, so the image URL is
            // decoded twice.
            params.thumbnailUrl = Uri.decode(intent.getData()
                .getQueryParameter(XCS_URI_INTENT_PARAM_ITEM_IMAGE_URL));
        }

        return params;

    }

    /**
     * The order matters. The layer must be inflated and the flag set first, because
     * startKeyGoodsAnimation does nothing without the flag and looks up views inside that layer.
     */
    private void startSearchingAnimation(XcsSearchParamsDto params) {
        // With attachToRoot true, the layer is added on top of the existing gallery views.
        mLayoutInflater.inflate(R.layout.xcs_search_anim_layer, mRootView, true);
        mSearchAnimLayerInflated = true;
        hideXcs(params);
        hideListView();
        startKeyGoodsAnimation(params);
    }

    private void reload(XcsSearchParamsDto params) {
        // Ignored while a previous search layer is on screen. After a successful download, the
        // flag only clears two seconds after the results appear.
        if (!mSearchAnimLayerInflated) {
            setKeyGoods(params);
            startSearchingAnimation(params);
            // Logged as soon as the search starts, before the download result is known.
            mOperationLogService.stamp(params.operationId);
        }
    }

    private void reload(Intent intent) {
        XcsSearchParamsDto params = getReloadParams(intent);
        reload(params);
    }

    private void setKeyGoods(XcsSearchParamsDto params) {
        // A fresh object each time, so the -1 positions a header click writes into the old key
        // item do not carry over.
        mKeyGoods = new Goods();
        mKeyGoods.id = params.goodsId;
        mKeyGoods.thumbnailURL = params.thumbnailUrl;
    }

    /**
     * Runs on the main thread after a non-empty download. sortGoods must precede
     * createWorkspaceScreens, which reads mCategoryDtos.
     */
    private void postReload() {
        clearWorkspace();
        sortGoods();
        createWorkspaceScreens();
        // The views made visible below stay covered by the search layer for two more seconds,
        // until the posted removal runs.
        clearAnimationLayer(2000L);
        mXcsHeaderView.setVisibility(View.VISIBLE);
        mXcsWorkspace.setVisibility(View.VISIBLE);
        mXcsIndicator.setVisibility(View.VISIBLE);
        mClickedView = null;
        // The stored count starts at the default 1, so the first increment stores 2. The pool is
        // therefore cleared on the 1st, 3rd, 5th and later odd reloads, counting across launches
        // because the value lives in preferences.
        incrementReloadCount();
        int reloadCount = getReloadCount();
        if (reloadCount % 2 == 0) {
            XcsGoodsAdapter.clearPool();
        }
        // Posted after clearAnimationLayer(2000L) with the same delay, so it runs after the search
        // layer has been removed.
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Invoked directly so the current screen gets its separators, arrow animations and
                // any adapters still missing.
                mXcsWorkspaceListener.onScreenChanged(mXcsWorkspace.getCurrentScreen());
            }
        }, 2000L);
    }

    /**
     * Removes the last child repeatedly, re-reading the count each pass, until the workspace is
     * empty.
     */
    private void clearWorkspace() {
        while (mXcsWorkspace.getChildCount() > 0) {
            int lastIndex = mXcsWorkspace.getChildCount() - 1;
            View child = mXcsWorkspace.getChildAt(lastIndex);
            if (child != null) {
                mXcsWorkspace.removeView(child);
            }
        }
    }

    /**
     * Rearranges mDownloaded so order 1 sits in the middle and later orders alternate outward.
     * Trace with five entries in ascending order (center 2): order 1 goes to 2, 2 to 1, 3 to 3
     * (weight becomes 2), 4 to 0, 5 to 4. Only odd orders advance the weight, so this placement
     * holds when entries arrive sorted by order.
     */
    private void sortGoods() {

        if (mDownloaded != null) {

            int categoryCount = mDownloaded.length;
            // Integer division: with an even count the center is the right one of the two middle
            // slots, e.g. 4 entries give 2.
            int categoryCenter = categoryCount/2;
            mCategoryDtos = new CategoryDto[categoryCount];
            int catWeight = 1;
            int catIndex;

            // Order 1 goes to the center, even orders to the left, odd orders to the right
            for (int i = 0; i < categoryCount; i++) {
                CategoryDto catDto = mDownloaded[i];
                int catOrder = catDto.category.order;
                if (catOrder == 1) {
                    catIndex = categoryCenter;
                } else {
                    if (catOrder % 2 == 0) {
                        catIndex = categoryCenter - catWeight;
                    } else {
                        catIndex = categoryCenter + catWeight;
                        catWeight++;
                    }
                }
                mCategoryDtos[catIndex] = catDto;
                mCategoryDtos[catIndex].goods = catDto.goods;
            }

        }

    }

    /**
     * Builds one screen per three categories and one adapter per category. Only the three
     * categories around the center get adapters now; the others are attached when their screen is
     * shown. Example with 9 categories: the center is 4, so adapters are set for indices 3, 4 and
     * 5, which all sit on screen 4 / 3 = 1, the screen snapped to.
     */
    private void createWorkspaceScreens() {

        if (mDownloaded != null) {

            // Hidden while building. postReload makes them visible again right after this returns.
            mXcsWorkspace.setVisibility(View.INVISIBLE);
            mXcsIndicator.setVisibility(View.INVISIBLE);

            int categoryCount = mCategoryDtos.length;
            int categoryCenter = categoryCount/2;
            // Kept across iterations, because columns 1 and 2 fill the screen inflated for column
            // 0.
            ViewGroup screen = null;
            mGoodsAdapters = new ArrayList<XcsGoodsAdapter>(categoryCount);

            for (int i = 0; i < categoryCount; i++) {
                CategoryDto category = mCategoryDtos[i];
                Goods[] goods = category.goods;
                ListView listView = null;
                switch (i % CATEGORY_COUNT_PER_PAGE) {
                    case 0:
                        screen = (ViewGroup) mLayoutInflater
                            .inflate(R.layout.xcs_workspace_screen, null, false);
                        mXcsWorkspace.addView(screen);
                        TextView textView = (TextView) screen
                            .findViewById(R.id.xcs_workspace_screen_list_category_text_0);
                        textView.setText(CategoryUtils.getCategoryNameResId(category.category.id));
                        listView = (ListView) screen.findViewById(R.id.xcs_workspace_screen_left_list);
                        break;
                    case 1:
                        textView = (TextView) screen
                            .findViewById(R.id.xcs_workspace_screen_list_category_text_1);
                        textView.setText(CategoryUtils.getCategoryNameResId(category.category.id));
                        listView = (ListView) screen.findViewById(R.id.xcs_workspace_screen_center_list);
                        break;
                    default:
                        textView = (TextView) screen
                            .findViewById(R.id.xcs_workspace_screen_list_category_text_2);
                        textView.setText(CategoryUtils.getCategoryNameResId(category.category.id));
                        listView = (ListView) screen.findViewById(R.id.xcs_workspace_screen_right_list);
                        break;
                }

                // The listener gets the 1-based category position, later logged as the clicked
                // item's x position.
                listView.setOnItemClickListener(new GoodsClickListener(i + 1));

                XcsGoodsAdapter goodsAdapter = new XcsGoodsAdapter(this, goods, category.category.id);
                mGoodsAdapters.add(goodsAdapter);

                // With 5 categories the center is 2, so indices 1 to 3 get adapters now, spanning
                // screens 0 and 1.
                if (i >= categoryCenter - 1 && i <= categoryCenter + 1) {
                    listView.setAdapter(goodsAdapter);
                }

            }

            int workspaceCount = mXcsWorkspace.getChildCount();
            // The screen holding the center category: 5 categories give 2 / 3 = 0, and 9 give 4 /
            // 3 = 1.
            int workspaceCenter = categoryCenter / CATEGORY_COUNT_PER_PAGE;
            mXcsWorkspace.setFlingable(true);
            mXcsWorkspace.snapToScreen(workspaceCenter);
            mXcsIndicator.setItems(workspaceCount);
            mXcsIndicator.fullIndicate(workspaceCenter);

        }

    }

    /**
     * Fills the popup from mSimpleDetailGoodsDownloaded, which only the latest task sets, and does
     * nothing when it is null. Each image URL becomes one workspace page, with its image loaded
     * eagerly and cached.
     */
    private void postSimpleDetailGoodsDownload() {

        if (mSimpleDetailGoodsDownloaded != null) {

            // The thumbnail shown in the gallery is copied onto the detail result.
            mSimpleDetailGoodsDownloaded.thumbnailURL = mClickedGoods.thumbnailURL;

            ViewGroup[] screens = null;
            String[] imageUrls = mSimpleDetailGoodsDownloaded.imageURLs;
            if (imageUrls != null) {

                int imageUrlsCount = imageUrls.length;
                screens = new ViewGroup[imageUrlsCount];
                for (int i = 0; i < imageUrlsCount; i++) {
                    String imageUrl = imageUrls[i];
                    ViewGroup screen = (ViewGroup) mLayoutInflater
                        .inflate(R.layout.xcs_detail_screen, null, false);
                    CacheableImageView imageView = (CacheableImageView) screen
                        .findViewById(R.id.xcs_detail_screen_image);
                    mSimpleDetailWorkspace.addView(screen);
                    screens[i] = screen;
                    imageView.setStorageCacheStrategy(mCacheStrategy);
                    imageView.setLazy(false);
                    imageView.setCacheable(true);
                    imageView.setNoImageReGet(true);
                    // A null URL still yields a page without an image, so the page count always
                    // equals the length of imageURLs.
                    if (imageUrl != null) {
                        imageView.setImageURI(Uri.parse(imageUrl));
                    }
                }

            }

            // Arrows and the page listener are added only for two or more pages. The first page
            // animates only its right arrow.
            if (screens != null && screens.length > 1) {
                screens[0].findViewById(R.id.xcs_detail_screen_right_arrow_image)
                    .startAnimation(AnimationUtils
                        .loadAnimation(this, R.anim.xcs_detail_screen_arrow));
                mSimpleDetailWorkspace.setWorkspaceListener(
                    new SimpleDetailWorkspaceListener(this, screens));
            }

            TextView contentView = (TextView) mSimpleDetailView.findViewById(R.id.xcs_detail_content);
            contentView.setText(mSimpleDetailGoodsDownloaded.itemTitle);

            TextView priceView = (TextView) mSimpleDetailView.findViewById(R.id.xcs_detail_price);
            priceView.setText(mSimpleDetailGoodsDownloaded.price);

            Button viewButton = (Button) mSimpleDetailView.findViewById(R.id.xcs_detail_view_button);
            viewButton.setEnabled(true);
            viewButton.setOnClickListener(new ViewDetailButtonListener());

            final Button searchButton = (Button) mSimpleDetailView.findViewById(R.id.xcs_detail_search_button);
            searchButton.setEnabled(true);
            searchButton.setOnClickListener(new SimpleDetailReloadButtonListener());

            // The count was already incremented in showPopupWindow. From the default of 1, the
            // first popup reads 2 and the second 3, so the hint appears on the first two popups
            // and stops from the third, which reads 4.
            int showCount = getShowSimpleDetailCount();
            if (showCount <= SHOW_SIMPLE_DETAIL_COUNT_THRESHOLD) {
                // Shows the search button as pressed for three seconds as a hint.
                searchButton.setPressed(true);
                searchButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchButton.setPressed(false);
                    }
                }, 3000L);
            }

            ImageButton closeButton = (ImageButton) mSimpleDetailView.findViewById(R.id.xcs_detail_close_button);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGoodsDetail.dismiss();
                }
            });

            // Hidden last, once the images, texts and buttons are in place.
            mSimpleDetailProgress.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Both counters default to 1 when absent and share the same read-then-commit pattern.
     */
    private int getReloadCount() {
        String key = getText(R.string.key_preference_xcs_reload_count).toString();
        return mPreferences.getInt(key, SHOW_GUIDE_RELOAD_COUNT_DEFAULT);
    }

    private int getShowSimpleDetailCount() {
        String key = getText(R.string.key_preference_xcs_show_simple_detail_count).toString();
        return mPreferences.getInt(key, SHOW_SIMPLE_DETAIL_COUNT_DEFAULT);
    }

    private void incrementReloadCount() {
        String key = getText(R.string.key_preference_xcs_reload_count).toString();
        int count = getReloadCount();
        // commit updates the in-memory value before returning, so the getReloadCount right after
        // this call in postReload sees count + 1.
        mPrefEditor.putInt(key, count + 1).commit();
    }

    private void incrementShowSimpleDetail() {
        String key = getText(R.string.key_preference_xcs_show_simple_detail_count).toString();
        int count = getShowSimpleDetailCount();
        mPrefEditor.putInt(key, count + 1).commit();
    }

    /**
     * Prepares the header for the new key item and freezes the old gallery behind the search
     * layer. A drawable taken from the tapped cell is used directly. Otherwise the URL is loaded,
     * with the category icon as a fallback.
     */
    private void hideXcs(XcsSearchParamsDto params) {

        Drawable thumbnailDrawable = params.thumbnailDrawable;
        if (thumbnailDrawable != null) {
            mXcsHeaderImageView.setImageDrawable(thumbnailDrawable);
        } else {
            String thumbnailUrl = params.thumbnailUrl;
            if (thumbnailUrl != null) {
                mXcsHeaderImageView.setImageURI(Uri.parse(thumbnailUrl));
            }
            Drawable noImage = CategoryUtils.getCategoryIconDrawable(this, params.categoryId);
            if (noImage != null) {
                mXcsHeaderImageView.setNoImageResource(noImage);
            }
            mXcsHeaderImageView.notify(1);
        }

        // Flinging stays off until createWorkspaceScreens turns it back on after a successful
        // download.
        mXcsWorkspace.setFlingable(false);

        int currentScreen = mXcsWorkspace.getCurrentScreen();
        View screen = mXcsWorkspace.getChildAt(currentScreen);
        // Null on the first load, when the workspace has no screens yet.
        if (screen != null) {
            screen.findViewById(R.id.xcs_workspace_screen_layout_left_separator)
                .setVisibility(View.INVISIBLE);
            screen.findViewById(R.id.xcs_workspace_screen_layout_right_separator)
                .setVisibility(View.INVISIBLE);
        }

        mXcsHeaderView.setVisibility(View.INVISIBLE);
        mXcsIndicator.setVisibility(View.INVISIBLE);

    }

    /**
     * Plays the hide layout animation on the current screen's three lists. It is skipped on the
     * first load, when no screens exist. The right list has no separator, hence the null.
     */
    private void hideListView() {

        if (mXcsWorkspace.getScreenCount() > 0) {

            mXcsWorkspace.setFlingable(false);

            int currentScreen = mXcsWorkspace.getCurrentScreen();
            ViewGroup screen = (ViewGroup) mXcsWorkspace.getChildAt(currentScreen);
            LayoutAnimationController anim = AnimationUtils
                .loadLayoutAnimation(this, R.anim.xcs_list_hide);

            ListView list = null;
            list = (ListView) screen.findViewById(R.id.xcs_workspace_screen_left_list);
            View separator = screen.findViewById(R.id.xcs_workspace_screen_left_list_separator);
            hideListView(list, separator, anim);

            list = (ListView) screen.findViewById(R.id.xcs_workspace_screen_center_list);
            separator = screen.findViewById(R.id.xcs_workspace_screen_center_list_separator);
            hideListView(list, separator, anim);

            list = (ListView) screen.findViewById(R.id.xcs_workspace_screen_right_list);
            hideListView(list, null, anim);

        }

    }

    /**
     * Both views may be null. Each is handled only when present.
     */
    private void hideListView(ListView listView, View separatorView, LayoutAnimationController anim) {
        if (listView != null) {
            listView.setVerticalScrollBarEnabled(false);
            listView.setLayoutAnimation(anim);
            listView.startLayoutAnimation();
        }
        if (separatorView != null) {
            separatorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the search layer's key image and label. If a cell was tapped, the image slides from
     * that cell to its place first; otherwise the download starts at once. GoodsDownloadTask is
     * started only from here, so the download always follows the layer setup.
     */
    private void startKeyGoodsAnimation(final XcsSearchParamsDto params) {

        if (mSearchAnimLayerInflated) {

            CacheableImageView animCellImageView =
                (CacheableImageView) findViewById(R.id.xcs_search_anim_cell_image);
            Drawable thumbnailDrawable = params.thumbnailDrawable;
            if (thumbnailDrawable != null) {
                animCellImageView.setImageDrawable(thumbnailDrawable);
            } else {
                String thumbnailUrl = params.thumbnailUrl;
                if (thumbnailUrl != null) {
                    animCellImageView.setImageURI(Uri.parse(thumbnailUrl));
                }
                // The search layer uses the category's no-image drawable, where the header uses
                // the category icon.
                Drawable noImage = CategoryUtils.getCategoryNoImageDrawable(this, params.categoryId);
                if (noImage != null) {
                    animCellImageView.setNoImageResource(noImage);
                }
                animCellImageView.notify(1);
            }

            TextView label = (TextView) findViewById(R.id.xcs_search_anim_header_text);
            label.setText(getString(R.string.label_xcs_header_search));
            Animation labelAnimation = AnimationUtils.loadAnimation(this, R.anim.show_from_left);
            // The label slides in half a second after the layer appears.
            labelAnimation.setStartOffset(500);
            label.startAnimation(labelAnimation);

            final View progressBar = findViewById(R.id.xcs_search_anim_progress_bar);
            final View animLayout = findViewById(R.id.xcs_search_anim_layout);

            if (mClickedView != null) {

                // Move the key goods image from the clicked cell to its header position
                int[] clickedViewLocation =
                    ViewUtil.getLocationConsiderStatusAndTitle(this, mClickedView);
                int x = clickedViewLocation[0];
                int y = clickedViewLocation[1];

                // The animation starts offset by the cell's location and eases back to zero
                // offset. With a 1200 ms wait plus 800 ms of travel, the download begins about two
                // seconds after the tap.
                TranslateAnimation imageViewAnimation = new TranslateAnimation(
                    x, 0, y, 0);
                imageViewAnimation.setStartOffset(1200L);
                imageViewAnimation.setDuration(800);
                // fillAfter keeps the image at its end position once the animation finishes.
                imageViewAnimation.setFillAfter(true);
                imageViewAnimation.setInterpolator(new DecelerateInterpolator());
                imageViewAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressBar.setVisibility(View.VISIBLE);
                        animLayout.setBackgroundColor(Color.WHITE);
                        mXcsWorkspace.setVisibility(View.INVISIBLE);
                        // The white background and progress bar mark the waiting phase. The
                        // download starts only after the image has landed.
                        new GoodsDownloadTask().execute(params);
                    }

                });

                animCellImageView.startAnimation(imageViewAnimation);

            } else {

                progressBar.setVisibility(View.VISIBLE);
                animLayout.setBackgroundColor(Color.WHITE);
                new GoodsDownloadTask().execute(params);

            }

        }

    }

    private void clearAnimationLayer() {
        clearAnimationLayer(0);
    }

    /**
     * Posts removal of the search layer after delayMillis and clears the flag only when that
     * runnable runs. The enlarge layer is removed immediately.
     */
    private void clearAnimationLayer(long delayMillis) {
        if (mSearchAnimLayerInflated) {
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removes the last child of the root, which assumes the search layer inflated
                    // in startSearchingAnimation is still the topmost child. The flag is cleared
                    // only when this runnable runs, so reload() and popups stay blocked until
                    // after the delay. A runnable that finds the layer already removed by an
                    // earlier one (a pause within the delay) removes nothing.
                    if (mSearchAnimLayerInflated) {
                        mRootView.removeViewAt(mRootView.getChildCount() - 1);
                        mSearchAnimLayerInflated = false;
                    }
                }
            }, delayMillis);
        }
        // The enlarge layer lives in the window manager rather than in mRootView, so it has to be
        // removed through the window manager.
        if (mEnlargeAnimLayerAdded) {
            mWindowManager.removeView(mEnlargeAnimLayer);
            mEnlargeAnimLayerAdded = false;
        }
        mEnlargeAnimLayer = null;
    }

    /**
     * Builds window params for an overlay that sits above the activity, passes input through and
     * keeps the screen on. Its size is a number of list widths by a number of thumbnail heights.
     * Whichever dimension falls short of the display is raised to the display's size.
     */
    private void initEnlargeAnimWindowParams() {

        mEnlargeLayoutPrams = new WindowManager.LayoutParams();
        mEnlargeLayoutPrams.gravity = Gravity.CENTER;
        // Not touchable and not focusable lets input reach the activity underneath. No-limits lets
        // the window extend past the screen edges.
        mEnlargeLayoutPrams.flags =
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Uses the platform toast window animation when the window is shown and hidden.
        mEnlargeLayoutPrams.windowAnimations = android.R.style.Animation_Toast;
        mEnlargeLayoutPrams.format = PixelFormat.TRANSPARENT;

        int listWidth =
            mResources.getDimensionPixelSize(R.dimen.xcs_enlarge_anim_workspace_screen_list_width);
        int imageHeight =
            mResources.getDimensionPixelSize(R.dimen.xcs_enlarge_anim_thumbnail_height);

        switch (mResolution) {
            case RESOLUTION_480x800:
                mEnlargeLayoutPrams.width = listWidth * CATEGORY_COUNT_ENLARGE_ANIM_LAYER_800x480;
                mEnlargeLayoutPrams.height = imageHeight * IMAGE_COUNT_ENLARGE_ANIM_LAYER_800x480;
                break;
            default:
                mEnlargeLayoutPrams.width = listWidth * CATEGORY_COUNT_ENLARGE_ANIM_LAYER_854x480;
                mEnlargeLayoutPrams.height = imageHeight * IMAGE_COUNT_ENLARGE_ANIM_LAYER_854x480;
                break;
        }

        if (mEnlargeLayoutPrams.width < mResolution.getWidth()) {
            mEnlargeLayoutPrams.width = mResolution.getWidth();
        }

        if (mEnlargeLayoutPrams.height < mResolution.getHeight()) {
            mEnlargeLayoutPrams.height = mResolution.getHeight();
        }

    }

    /**
     * Runs mGoodsService.search on a worker thread and reports success only for a non-null,
     * non-empty result.
     */
    private class GoodsDownloadTask extends AsyncTask<XcsSearchParamsDto, Integer, Boolean> {

        private XcsSearchParamsDto mParams;

        @Override
        protected Boolean doInBackground(XcsSearchParamsDto... p) {
            mParams = p[0];
            int goodsId = mParams.goodsId;
            mDownloaded = mGoodsService.search(goodsId);
            return mDownloaded != null && mDownloaded.length > 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success rebuilds the gallery. Failure logs and shows the error dialog, whose OK
            // finishes the activity.
            if (result) {
                postReload();
            } else {
                Log.e(TAG, "goods download failed.");
                showDialog(DIALOG_DOWNLOAD_ERROR);
            }
        }

    }

    private class NetworkErrorDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissDialog(DIALOG_DOWNLOAD_ERROR);
            finish();
        }
    }

    /**
     * Keeps the workspace in step with the visible screen: indicator, separators, edge arrows and
     * lazily attached list adapters. One arrow animation instance is shared by all screens.
     */
    private class XcsWorkspaceListener implements Workspace.WorkspaceListener {

        private Animation mArrowAnim;

        public XcsWorkspaceListener(Context context) {
            mArrowAnim = AnimationUtils.loadAnimation(context, R.anim.xcs_arrow_screen_fling_fade_out);
        }

        @Override
        public void onScreenChanged(int screenIndex) {
            if (mXcsIndicator != null) {
                mXcsIndicator.fullIndicate(screenIndex);
            }
            int screenCount = mXcsWorkspace.getChildCount();
            for (int i = 0; i < screenCount; i++) {
                final View screen = mXcsWorkspace.getChildAt(i);
                View leftSeparator = screen.findViewById(R.id.xcs_workspace_screen_layout_left_separator);
                View rightSeparator = screen.findViewById(R.id.xcs_workspace_screen_layout_right_separator);
                if (i == screenIndex) {
                    leftSeparator.setVisibility(View.VISIBLE);
                    rightSeparator.setVisibility(View.VISIBLE);
                    View leftArrow = screen.findViewById(R.id.xcs_workspace_screen_left_arrow);
                    View rightArrow = screen.findViewById(R.id.xcs_workspace_screen_right_arrow);
                    // Edge screens animate only the arrow toward their one neighbor.
                    if (screenIndex == 0) {
                        rightArrow.startAnimation(mArrowAnim);
                    } else if (screenIndex == screenCount - 1) {
                        leftArrow.startAnimation(mArrowAnim);
                    } else {
                        leftArrow.startAnimation(mArrowAnim);
                        rightArrow.startAnimation(mArrowAnim);
                    }
                } else {
                    leftSeparator.setVisibility(View.INVISIBLE);
                    rightSeparator.setVisibility(View.INVISIBLE);
                }
                // Only the visible screen gets adapters, through setAdapterToListView.
                if (i == screenIndex) {
                    final ListView leftListView = (ListView) screen
                        .findViewById(R.id.xcs_workspace_screen_left_list);
                    final ListView centerListView = (ListView) screen
                        .findViewById(R.id.xcs_workspace_screen_center_list);
                    final ListView rightListView = (ListView) screen
                        .findViewById(R.id.xcs_workspace_screen_right_list);

                    // Screen i uses adapter indices 3i, 3i + 1 and 3i + 2; for example, screen 2
                    // uses 6, 7 and 8.
                    setAdapterToListView(leftListView, i * CATEGORY_COUNT_PER_PAGE);
                    setAdapterToListView(centerListView, i * CATEGORY_COUNT_PER_PAGE + 1);
                    setAdapterToListView(rightListView, i * CATEGORY_COUNT_PER_PAGE + 2);
                }
            }
        }

        /**
         * Lists that already have an adapter keep it. Indices past the last category, which occur
         * on a partly filled last screen, are skipped. The adapter is set 500 ms after the screen
         * change.
         */
        private void setAdapterToListView(final ListView listView, final int index) {
            if (listView != null && listView.getAdapter() == null && index < mGoodsAdapters.size()) {
                final XcsGoodsAdapter goodsAdapter = mGoodsAdapters.get(index);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(goodsAdapter);
                    }
                }, 500);
            }
        }

    }

    /**
     * Records the tapped cell and opens the detail popup. x is the 1-based category position and y
     * the 1-based row.
     */
    private class GoodsClickListener implements AdapterView.OnItemClickListener {
        int x;
        public GoodsClickListener(int x) {
            this.x = x;
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mClickedGoods = (Goods) parent.getItemAtPosition(position);
            mClickedGoods.xPosition = x;
            mClickedGoods.yPosition = position + 1;
            // The cell's first child is kept as the start of the next slide animation and, when it
            // is an image view, as the source of its drawable for a reload.
            if (((ViewGroup) view).getChildCount() > 0) {
                mClickedView = ((ViewGroup) view).getChildAt(0);
            }
            showPopupWindow(POPUP_CLICKED_GOODS);
        }
    }

    /**
     * Opens the popup for the key item itself. mClickedGoods becomes the same object as mKeyGoods,
     * so the -1 positions are written into the key item too. With mClickedView null, a reload from
     * this popup skips the slide animation.
     */
    private class HeaderImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mClickedGoods = mKeyGoods;
            mClickedGoods.xPosition = -1;
            mClickedGoods.yPosition = -1;
            mClickedView = null;
            showPopupWindow(POPUP_CLICKED_GOODS);
        }
    }

    /**
     * Downloads the short detail for one item id on a worker thread. Success means a non-null
     * result.
     */
    private class SimpleDetailGoodsDownloadTask
        extends AsyncTask<Integer, Integer, Boolean> {

        private SimpleDetailGoodsDto mResult;

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result = false;
            int itemId = params[0];
            mResult = mGoodsService.searchSimpleDetail(itemId);
            if (mResult != null) {
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task of an earlier popup is superseded and its result is dropped.
            if (this != mSimpleDetailTask) {
                return;
            }
            // Only the current task copies its result to the activity, so the popup's buttons read
            // the detail of the popup that is open.
            mSimpleDetailGoodsDownloaded = mResult;
            if (result) {
                postSimpleDetailGoodsDownload();
            } else {
                Log.e(TAG, "simple detail goods download failed.");
                showDialog(DIALOG_DOWNLOAD_ERROR);
            }
        }

    }

    /**
     * Animates the arrows of the detail page just shown, only toward neighboring pages. It is
     * registered only when there are at least two pages.
     */
    private class SimpleDetailWorkspaceListener implements Workspace.WorkspaceListener {

        private Animation mAnimation;
        private ViewGroup[] mScreens;

        public SimpleDetailWorkspaceListener(Context context, ViewGroup... screens) {
            mAnimation = AnimationUtils.loadAnimation(context, R.anim.xcs_detail_screen_arrow);
            mScreens = screens;
        }

        @Override
        public void onScreenChanged(int screenIndex) {
            final ViewGroup screen = mScreens[screenIndex];
            ImageView leftImage = (ImageView) screen.findViewById(R.id.xcs_detail_screen_left_arrow_image);
            ImageView rightImage = (ImageView) screen.findViewById(R.id.xcs_detail_screen_right_arrow_image);
            if (screenIndex == 0) {
                rightImage.startAnimation(mAnimation);
            } else if (screenIndex == mScreens.length - 1) {
                leftImage.startAnimation(mAnimation);
            } else {
                leftImage.startAnimation(mAnimation);
                rightImage.startAnimation(mAnimation);
            }
        }

    }

    /**
     * Opens the full goods page in MainActivity with the pageURL from the detail result, then
     * records the item in the browse log.
     */
    private class ViewDetailButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            mOperationLogService.stamp(OperationLogService.OPERATION_LOG_RELOAD_DETAIL);

            Intent intent = new Intent(XcsActivity.this, MainActivity.class);
            intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_GOODS);
            intent.putExtra(GOODS_KEY, mClickedGoods.id);
            intent.putExtra(GOODS_DETAIL_URL, mSimpleDetailGoodsDownloaded.pageURL);

            startActivity(intent);

            GoodsBrowseLogService goodsBrowseLogService = new GoodsBrowseLogService(XcsActivity.this);
            goodsBrowseLogService.shown(mClickedGoods.id, mClickedGoods.thumbnailURL,
                mSimpleDetailGoodsDownloaded.pageURL);

        }

    }

    /**
     * Starts a new gallery around the tapped item. It passes the item's category and, when the
     * tapped cell's view is an image, that image's drawable, so the header and search layer can
     * show the image without loading it again.
     */
    private class SimpleDetailReloadButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            XcsSearchParamsDto params = new XcsSearchParamsDto();
            params.operationId = OperationLogService.OPERATION_LOG_RELOAD_XCS;
            params.goodsId = mClickedGoods.id;
            params.thumbnailUrl = mClickedGoods.thumbnailURL;
            params.categoryId = mClickedGoods.categoryId;
            if (mClickedView instanceof CacheableImageView) {
                params.thumbnailDrawable = ((CacheableImageView) mClickedView).getDrawable();
            }
            // reload runs before dismiss. The popup could only open while no search layer was
            // present, so the reload guard lets this call through.
            reload(params);
            mGoodsDetail.dismiss();
        }

    }

}
