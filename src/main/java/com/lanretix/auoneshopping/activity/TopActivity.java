/*
 * Builds the shopping top screen: search entry, a tile per category and three promotion areas fed
 * by background requests. onCreate wires the keyboard search action and the search button to
 * doSearch, then fetches the category tree behind a progress dialog and adds one tile per
 * subcategory. It hides the carousel, keyword and divider views until data arrives. Each onStart
 * logs a view, reloads the ad mapping into adMap and, when it has a top section, starts three
 * promotion tasks: text links, recommended keywords and the banner carousel. Clicks go to
 * CategoryActivity, ListingActivity or MainActivity with a campaign URL, and the carousel is
 * paused and resumed with the activity.
 */
package com.lanretix.auoneshopping.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.AdMapping;
import com.lanretix.auoneshopping.entity.Category;
import com.lanretix.auoneshopping.entity.Promotion;
import com.lanretix.auoneshopping.service.AdMappingService;
import com.lanretix.auoneshopping.service.ApiCallUtil4Activity;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.CategoryService;
import com.lanretix.auoneshopping.service.MaintenanceException;
import com.lanretix.auoneshopping.service.OperationLogService;
import com.lanretix.auoneshopping.service.PromotionService;
import com.lanretix.auoneshopping.util.BitmapDownloader;
import com.lanretix.auoneshopping.util.BitmapDownloader.PRIORITY;
import com.lanretix.auoneshopping.util.ResolutionUtil;
import com.lanretix.auoneshopping.widget.Carousel;
import com.lanretix.auoneshopping.widget.Carousel.CarouselItem;
import com.lanretix.auoneshopping.widget.Carousel.CarouselUrlItem;
import com.lanretix.auoneshopping.widget.LazyLoadImageView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state across callbacks: adMap is read by every promotion task, carouselItems and
 * calouselUrlMap are filled by the banner task and read by onClickCarousel, and carouselAd is read
 * by onPause and onResume.
 */
public class TopActivity
extends BaseActivity {

    /**
     * Sends the subcategory stored as the clicked view's tag to CategoryActivity. It passes the
     * id, the name, and the top title string as the parent name.
     */
    private class CategoryClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(TopActivity.this, CategoryActivity.class);

            // The tag is set only by the category task's onSuccess. Any other tag type would throw
            // ClassCastException here.
            Category.SubCategory categoryInfo = (Category.SubCategory) view.getTag();
            intent.putExtra("category_category_id",
                    categoryInfo.categ_id);
            intent.putExtra("category_category_name",
                    categoryInfo.categ_name);
            intent.putExtra("category_parent_name",
                    getResources().getString(R.string.text_top_title));

            startActivity(intent);
        }

    }

    /**
     * The tag holds the keyword text, set by the TOP1 task. It calls searchKeyword directly, so it
     * skips the SearchValidator check that doSearch applies to typed input.
     */
    private class WordClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            String word = (String) view.getTag();
            searchKeyword(word);
        }
    }

    /**
     * Reassigned on every onStart from the raw ad mapping. If loading throws IOException it keeps
     * its previous value, which is null on the first start, and then no promotion task is started.
     */
    AdMapping adMap = null;
    /**
     * Assigned only when the banner task finds an item with a well-formed image URL. Until then it
     * stays null, which onPause and onResume check for.
     */
    Carousel carouselAd;

    /**
     * Rebuilt from scratch on each successful banner load. Each entry is paired with its link in
     * calouselUrlMap.
     */
    ArrayList<Carousel.CarouselItem> carouselItems;
    /**
     * Keyed by the item instance itself, so onClickCarousel can find the link of the item that was
     * tapped.
     */
    Map<Carousel.CarouselItem, String> calouselUrlMap;
    int maxLinkCount = 6; //リンクの最大表示数

    /** OperationLogService */
    OperationLogService operationLogService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_top);

        Button buttonSearch = (Button) findViewById(R.id.button_search);

        EditText etKeyword = (EditText) findViewById(R.id.editText_keyword);
        // Only the IME search action is consumed. For other actions false is returned, so the
        // default editor handling still runs.
        etKeyword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(v);
                    handled = true;
                }
                return handled;
            }
        });

        // The button takes the same path as the keyboard action. The clicked button supplies the
        // window token for hiding the keyboard.
        buttonSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch(view);
            }
        });

        operationLogService = new OperationLogService(this);

        /***** カテゴリ取得 *****/

        ApiCallUtil4Activity<Category> categoryTask = new ApiCallUtil4Activity<Category>(this) {

            // Fetches the category with a null argument. The Category it returns is handed to
            // onSuccess below.
            @Override
            protected Category proc() throws InterruptedException,
            IOException, MaintenanceException, ApiFaultException {
                CategoryService catService = new CategoryService(getResources());
                Category cat = catService.getCategory(null);
                return cat;
            }

            @Override
            protected void onSuccess(Category category) {

                LinearLayout categoryField = (LinearLayout) findViewById(R.id.layout_category);

                // A tile is inflated for every subcategory, but it is added to the layout only
                // when categ_icon is non-null. Subcategories without an icon never appear and
                // cannot be clicked.
                for (Category.SubCategory subCategory: category.sub_categories){

                    View categoryView = getLayoutInflater().inflate(R.layout.top_category, null);
                    // カテゴリアイコン
                    if (subCategory.categ_icon != null){

                        LazyLoadImageView lliv = (LazyLoadImageView) categoryView.findViewById(R.id.imageViewCategoryIcon);
                        try {
                            URL url = new URL("http://" + getResources().getString(R.string.domain) + subCategory.categ_icon);
                            // The failure image is set before ordering the download, so a failed
                            // fetch shows the no-image picture.
                            lliv.setFailedImage(getResources().getDrawable(R.drawable.image_cache_no_image));
                            BitmapDownloader.getInstance(getResources()).orderDownloadBitmap(
                                    url, lliv, PRIORITY.HIGH);
                        } catch (MalformedURLException e) {
                            // A malformed URL shows the placeholder at once, and the tile is still
                            // named and added below.
                            lliv.setImageResource(R.drawable.image_cache_no_image);
                        }

                        // カテゴリ名
                        TextView tv = (TextView) categoryView.findViewById(R.id.textViewCategoryName);
                        tv.setText(subCategory.categ_name);

                        LinearLayout foreground = (LinearLayout) categoryView.findViewById(R.id.layoutForeground);
                        // CategoryClickListener reads this tag. It is set on the foreground
                        // layout, which is also the view that gets the listener.
                        foreground.setTag(subCategory);
                        foreground.setOnClickListener(new CategoryClickListener());

                        categoryField.addView(categoryView);
                    }
                }
            }

            // Pairs with showProgressDialog just before execute, so the dialog is dismissed here
            // on this task's finishing path.
            @Override
            protected void onFinally() {
                super.onFinally();
                dismissProgressDialog();
            }

        };

        // The dialog is shown before the task starts so that onFinally always has a dialog to
        // dismiss.
        showProgressDialog();
        categoryTask.execute();

        /***** 広告カルーセル *****/
        Carousel carousel = (Carousel)findViewById(R.id.carousel_ad);
        // The banner carousel stays hidden unless the TOP2 task finds at least one usable image.
        carousel.setVisibility(View.GONE);

        /***** お勧めキーワード *****/
        List<TextView> words = new ArrayList<TextView>(); {
            // All four keyword slots and three dividers start hidden. The TOP1 task reveals only
            // the ones it fills.
            words.add( (TextView) findViewById(R.id.textViewWord1));
            words.add( (TextView) findViewById(R.id.textViewWord2));
            words.add( (TextView) findViewById(R.id.textViewWord3));
            words.add( (TextView) findViewById(R.id.textViewWord4));
        }
        for (TextView word : words){
            word.setVisibility(View.GONE);
        }
        List<TextView> divider = new ArrayList<TextView>(); {
            divider.add( (TextView) findViewById(R.id.textViewDivider1));
            divider.add( (TextView) findViewById(R.id.textViewDivider2));
            divider.add( (TextView) findViewById(R.id.textViewDivider3));
        }
        for (TextView div : divider){
            div.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard for v's window, then reads the keyword field.
     * SearchValidator.validate returns 0 for acceptable input; otherwise it returns a string
     * resource id, whose text is shown in an error dialog instead of searching.
     */
    void doSearch(View v) {
        InputMethodManager inputMethodManager =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        EditText editTextKeyword = (EditText) findViewById(R.id.editText_keyword);
        String input = editTextKeyword.getText().toString();
        int messageId = SearchValidator.validate(input);
        if (messageId != 0) {
            showErrorDialog(getString(messageId));
        } else {
            searchKeyword(input);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Stamped on every onStart, so coming back to this screen from another activity is also
        // logged as a top view.
        operationLogService.stamp(OperationLogService.OPERATION_LOG_VIEW_TOP);

        AdMappingService service = new AdMappingService(getResources());
        try {
            // Parsed from a bundled raw resource, not from the network. A failure is only printed.
            adMap = service.getAdMapping(R.raw.ad_mapping);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (adMap != null){

            // 各種広告取得
            final String DOMAIN = getString(R.string.domain);
            // Prefix for the relative link_url values in promotions. It is final so the anonymous
            // task classes below can capture it.
            final String BASE_URL_HTTP = "http://" + DOMAIN;

            // Without a top section no promotion task runs, and the areas keep the state set in
            // onCreate or on an earlier start.
            if (adMap.top == null){
                // 何もしない
            } else {
                // TOP3
                ApiCallUtil4Activity<Promotion> topTask = 
                        new ApiCallUtil4Activity<Promotion>(this) {

                    @Override
                    protected Promotion proc() throws InterruptedException,
                            IOException, MaintenanceException, ApiFaultException {
                        PromotionService promoService = new PromotionService(getResources());
                        // adMap.top is read when proc runs, not when the task object is created.
                        Promotion promotion = promoService.getPromotion(adMap.top.top3);
                        return promotion;
                    }

                    @Override
                    protected void onSuccess(Promotion promotion) {

                        LinearLayout promotionField = (LinearLayout) findViewById(R.id.layoutInformation);
                        // Clears rows from an earlier onStart so that restarting does not stack
                        // duplicate links.
                        promotionField.removeAllViews();
                        int count = 0;

                        for (Promotion.Promo promo : promotion.promos) {

                            // Promos whose text1 is null or "" get no row and do not count toward
                            // maxLinkCount.
                            if (isEnpty(promo.text1)){
                                continue;
                            }

                            View textPromotion = getLayoutInflater().inflate(R.layout.category_promotion, null);
                            TextView tvPromo = (TextView) textPromotion.findViewById(R.id.textViewPromotion);
                            tvPromo.setText(promo.text1);
                            LinearLayout foreground = (LinearLayout) textPromotion.findViewById(R.id.layoutForeground);
                            foreground.setTag(promo);
                            // A promo without link_url still shows its text, but tapping it does
                            // nothing.
                            foreground.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    Promotion.Promo promo = (Promotion.Promo) view.getTag();
                                    if (promo.link_url == null) {
                                        return;
                                    }

                                    Intent intent = new Intent(TopActivity.this, MainActivity.class);
                                    intent.putExtra(PAGE_MOVE_KEY,
                                            PAGE_MOVE_CAMPAIGN);
                                    intent.putExtra(CAMPAIGN_URL,
                                            BASE_URL_HTTP + promo.link_url);
                                    startActivity(intent);
                                }
                            });

                            promotionField.addView(textPromotion);

                            count++;
                            // Only promos with non-empty text1 are counted, so up to maxLinkCount
                            // links are shown.
                            if(count >= maxLinkCount){
                                break;
                            }
                        }
                    }

                    // Every failure or cancel path empties the area, so links from an earlier
                    // start do not stay behind after a failed reload.
                    @Override
                    protected void onApiFault(ApiFaultException e) {
                        LinearLayout promotionField = (LinearLayout) findViewById(R.id.layoutInformation);
                        promotionField.removeAllViews();
                    }

                    @Override
                    protected void onMaintenanceException(MaintenanceException e) {
                        LinearLayout promotionField = (LinearLayout) findViewById(R.id.layoutInformation);
                        promotionField.removeAllViews();
                    }

                    @Override
                    protected void onIOException(IOException e) {
                        LinearLayout promotionField = (LinearLayout) findViewById(R.id.layoutInformation);
                        promotionField.removeAllViews();
                    }

                    @Override
                    protected void onCancel() {
                        LinearLayout promotionField = (LinearLayout) findViewById(R.id.layoutInformation);
                        promotionField.removeAllViews();
                    }

                };

                topTask.execute();

                // TOP1
                ApiCallUtil4Activity<Promotion> top1task = 
                        new ApiCallUtil4Activity<Promotion>(this) {

                    @Override
                    protected Promotion proc() throws InterruptedException,
                            IOException, MaintenanceException, ApiFaultException {
                        PromotionService promoService = new PromotionService(getResources());
                        // Same request shape as TOP3, but it uses the top1 key, and its result
                        // fills the keyword row.
                        Promotion promotion = promoService.getPromotion(adMap.top.top1);

                        return promotion;
                    }

                    @Override
                    protected void onSuccess(Promotion keywordPromotion) {

                        // The slot views are looked up again here because the lists built in
                        // onCreate are locals there.
                        List<TextView> words = new ArrayList<TextView>(); {
                            words.add( (TextView) findViewById(R.id.textViewWord1));
                            words.add( (TextView) findViewById(R.id.textViewWord2));
                            words.add( (TextView) findViewById(R.id.textViewWord3));
                            words.add( (TextView) findViewById(R.id.textViewWord4));
                        }

                        List<TextView> divider = new ArrayList<TextView>(); {
                            divider.add( (TextView) findViewById(R.id.textViewDivider1));
                            divider.add( (TextView) findViewById(R.id.textViewDivider2));
                            divider.add( (TextView) findViewById(R.id.textViewDivider3));
                        }

                        int counter = 0;
                        // An empty result hides the whole keyword row rather than leaving empty
                        // slots.
                        if (keywordPromotion.promos.size() == 0){
                            ((LinearLayout)findViewById(R.id.linearLayoutWord)).setVisibility(View.GONE);
                            return;
                        }

                        // Shuffles the returned list in place, so which keywords fill the four
                        // slots can change on each load.
                        Collections.shuffle(keywordPromotion.promos);

                        // Stays false until a keyword is shown, so no divider appears before the
                        // first word.
                        boolean next = false; // divider

                        for (Promotion.Promo keyword : keywordPromotion.promos) {

                            // Stops once all four word slots have been used.
                            if (counter >= words.size()) {
                                break;
                            }

                            if (keyword.text1 != null){

                                // The divider at counter-1 sits before word slot counter. Trace
                                // with four text keywords: counter 0 shows no divider, counter 1
                                // shows divider 0, counter 2 shows divider 1, and counter 3 shows
                                // divider 2. Counter never exceeds 3 here, so the bound check
                                // always passes.
                                if (next && counter <= divider.size()) {
                                    // 2件目から表示、表示数に合わせてdividerを出現させる。
                                    divider.get(counter-1).setVisibility(View.VISIBLE);
                                }

                                // キーワードに文字設定
                                TextView word = words.get(counter);
                                word.setText(keyword.text1);
                                word.setVisibility(View.VISIBLE);
                                word.setTag(keyword.text1);
                                word.setOnClickListener( new WordClickListener());

                                next = true;
                            }

                            // Counter advances even when text1 is null, so such a promo still uses
                            // up a slot, which stays hidden.
                            counter++;
                        }
                        // キーワード表示
                        LinearLayout layoutWord = (LinearLayout)findViewById(R.id.linearLayoutWord);
                        // The row is made visible whenever the list was non-empty, even if every
                        // text1 was null.
                        layoutWord.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Failures are ignored, so the keyword row keeps whatever it showed before:
                    // hidden on the first start.
                    @Override
                    protected void onApiFault(ApiFaultException e) {
                        // 処理なし
                    }

                    @Override
                    protected void onMaintenanceException(MaintenanceException e) {
                        // 処理なし
                    }

                    @Override
                    protected void onIOException(IOException e) {
                        // 処理なし
                    }

                    @Override
                    protected void onCancel() {
                        // 処理なし
                    }

                };

                top1task.execute();


                // TOP2(カルーセル)
                ApiCallUtil4Activity<Promotion> top2task = 
                        new ApiCallUtil4Activity<Promotion>(this) {

                    @Override
                    protected Promotion proc() throws InterruptedException,
                            IOException, MaintenanceException, ApiFaultException {
                        PromotionService promoService = new PromotionService(getResources());
                        // Same request shape again, with the top2 key. Its promos supply banner
                        // images for the carousel.
                        Promotion promotion = promoService.getPromotion(adMap.top.top2);

                        return promotion;
                    }

                    @Override
                    protected void onSuccess(Promotion bannerPromotion) {

                        boolean viewAdCarousel = false;
                        // Fresh list and map on each success, so items from an earlier start are
                        // dropped before the carousel is set up.
                        carouselItems = new ArrayList<Carousel.CarouselItem>();
                        calouselUrlMap = new HashMap<Carousel.CarouselItem, String>();

                        int counter = 0;
                        // Shuffled in place, so the chosen banners and their order vary between
                        // loads.
                        Collections.shuffle(bannerPromotion.promos);
                        for (Promotion.Promo item : bannerPromotion.promos) {

                            counter++;
                            // The counter is raised before the check, so at most the first six
                            // shuffled promos are examined. Promos without an image or with a bad
                            // URL still use up one of the six.
                            if (counter > 6){
                                // ７個目以降は表示しない
                                break;
                            }
                            //carouselに画像設定
                            if (item.image_url != null){
                                try {
                                    // Unlike link_url, image_url is used as given, as an absolute
                                    // URL.
                                    URL url = new URL(item.image_url);
                                    Carousel.CarouselItem carouselItem = new CarouselUrlItem(url){

                                        @Override
                                        public Drawable getLoadingImage() {
                                            return null;
                                        }

                                        @Override
                                        public Drawable getFailedImage() {
                                            return null;
                                        }

                                        @Override
                                        public void onClick() {
                                            // Hands this exact instance to onClickCarousel, which
                                            // uses it as the key into calouselUrlMap.
                                            onClickCarousel(this);
                                        }
                                    };

                                    // Each link is BASE_URL_HTTP joined with the relative
                                    // link_url.
                                    calouselUrlMap.put(carouselItem, BASE_URL_HTTP + item.link_url);
                                    carouselItems.add(carouselItem);
                                    viewAdCarousel = true;
                                } catch (MalformedURLException e) {
                                    // A malformed image URL skips this promo. No item or map entry
                                    // is created for it.
                                    continue; // 次へ
                                }
                            }

                            if (viewAdCarousel){
                                carouselAd = (Carousel)findViewById(R.id.carousel_ad);
                                carouselAd.setDefaultLoadingImage(getResources().getDrawable(R.drawable.image_cache_loading));
                                carouselAd.setDefaultFailedImage(getResources().getDrawable(R.drawable.image_cache_no_image));
                                // Sizes are given in dip, 306 by 62, and converted to pixels for
                                // the current screen density with ResolutionUtil.
                                carouselAd.initUrlChildren(carouselItems, 1,
                                        ResolutionUtil.dipToPx(306, TopActivity.this),
                                        ResolutionUtil.dipToPx(62, TopActivity.this));
                                carouselAd.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Banner failures are ignored. The carousel keeps its earlier state, which is
                    // hidden on the first start.
                    @Override
                    protected void onApiFault(ApiFaultException e) {
                        // 処理なし
                    }

                    @Override
                    protected void onMaintenanceException(MaintenanceException e) {
                        // 処理なし
                    }

                    @Override
                    protected void onIOException(IOException e) {
                        // 処理なし
                    }

                    @Override
                    protected void onCancel() {
                        // 処理なし
                    }

                };

                top2task.execute();

            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null until a banner has been shown. After that the carousel is paused with the activity
        // and resumed in onResume.
        if (carouselAd != null) {
            carouselAd.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (carouselAd != null) {
            carouselAd.resume();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.option_menu_native, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The top entry of the shared option menu is disabled on this screen.
        menu.findItem(R.id.option_menu_top).setEnabled(false);
        return super
                .onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up the tapped item's link in calouselUrlMap. An item that is not in the map yields a
     * null CAMPAIGN_URL extra.
     */
    protected void onClickCarousel(CarouselItem item) {
        Intent intent = new Intent(TopActivity.this, MainActivity.class);
        intent.putExtra(PAGE_MOVE_KEY,
                PAGE_MOVE_CAMPAIGN);
        intent.putExtra(CAMPAIGN_URL,
                calouselUrlMap.get(item));
        startActivity(intent);
    }

    /**
     * 検索キーワードを指定してリスト画面に遷移する.
     * 
     * @param keyword 検索キーワード
     */
    void searchKeyword(String keyword) {
        // The keyword goes unchanged to ListingActivity under the "listing_keyword" extra.
        Intent intent = new Intent(this, ListingActivity.class);
        intent.putExtra("listing_keyword", keyword);
        startActivity(intent);
    }

    /**
     * Returns true only for null or a zero-length string. Whitespace-only text counts as
     * non-empty.
     */
    boolean isEnpty(String text){
        if (text == null){
            return true;
        }
        if (text.length() == 0){
            return true;
        }
        return false;
    }


}
