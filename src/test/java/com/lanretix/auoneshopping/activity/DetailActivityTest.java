/*
 * Tests DetailActivity against items the StubServer serves, each id picking a case: plain stock,
 * request and reservation items, one or two SKU axes, time sales, sold out, and an id that fails.
 * open starts the screen as a listing would and settles it; the tests then read its views and
 * fields directly and drive its list dialogs through pick and choices. Clicks that leave the
 * screen are read back with page, which insists on MainActivity with PAGE_MOVE_KEY 12 and returns
 * its general_url, while cart builds the cart URL a test expects. The favourite test signs in at
 * the StubServer through LoginService, then sets PreferenceManager's login flag itself.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dao.GoodsBrowseLogDao;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.LoginService;
import com.lanretix.auoneshopping.sql.DBConnection;
import com.lanretix.auoneshopping.viewer.ViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class DetailActivityTest {

    @Before
    public void setUp() {
        AppTest.begin();
    }

    /** The detail screen as ListingActivity starts it, settled. */
    private static DetailActivity open(int id) {
        // launch settles the StubServer requests, so the returned screen already shows the item or
        // has already failed.
        return (DetailActivity) AppTest.launch(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_DETAIL_ITEM_ID, id).putExtra(DetailActivity.EXTRA_DETAIL_PARENT_NAME, "x"));
    }

    private static View root(DetailActivity a) {
        // Searches from the window's decor view, the widest root the window offers.
        return a.getWindow().getDecorView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Clicks the view, then the item at that position of the list dialog it opens. */
    private static void pick(View opener, int position) {
        opener.performClick();
        // Idling before reading the dialog lets work the click posted run; idling after lets the
        // choice reach the screen before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // position counts from 0: on the quantity dialog, pick(…, 2) shows "3", so position n is
        // quantity n + 1.
        shadowOf(dialog).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The general_url of the MainActivity page the view's click opens. */
    private static String page(DetailActivity a, View v) {
        v.performClick();
        // getNextStartedActivity removes the intent from the queue, so each page call sees only
        // its own click's start.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("PAGE_MOVE_KEY", 0));
        return next.getStringExtra("general_url");
    }

    private static String cart(DetailActivity a, int id, int num) {
        return "https://localhost/cart/add?item_id=" + id + "&num=" + num + "&aff=" + DBConnection.getInstance(a).getAffId(a)
                + a.getString(R.string.affid_version) + "11000";
    }

    @Test
    public void showsItemAndPutsItInTheCart() {
        DetailActivity a = open(1000001);

        assertEquals("時計工房ミナト", text(root(a), R.id.textView_title));
        assertEquals("ステンレス クロノグラフ 腕時計 10気圧防水", text(root(a), R.id.tvItemTitle));
        // Prices are shown with thousands separators and a 円 suffix: 24800 reads as "24,800円".
        assertEquals("24,800円", text(root(a), R.id.textViewUsualPrice));
        assertEquals("19,800円", text(root(a), R.id.textViewCurrentPrice));
        assertEquals("990ポイント", text(root(a), R.id.tvBpValue));
        ViewGroup rate = a.findViewById(R.id.layoutRate);
        assertEquals("4.5(28件)", ((TextView) rate.getChildAt(rate.getChildCount() - 1)).getText().toString());
        assertEquals("送料：送料無料", text(root(a), R.id.textViewShipping));
        assertEquals(View.GONE, a.findViewById(R.id.textViewTimeSale).getVisibility());
        // the thumbnails show thum images
        assertEquals("http://localhost/img/thumb/1000001_1.png", a.carouselItems.get(0).getItemUrl().toString());
        // the browse history keeps the item's page, which HistoryActivity opens
        assertEquals("http://localhost/item/1000001", new GoodsBrowseLogDao(a).get(1000001).itemURL);

        // choices leaves its dialog open; pick then opens a fresh one and reads the latest, so the
        // earlier dialog does not get in the way.
        assertEquals(12, choices(a));
        pick(a.findViewById(R.id.buttonNum), 2);
        assertEquals("3", text(root(a), R.id.buttonNum));
        // Position 2 set quantity 3, which must reach the cart URL's num.
        assertEquals(cart(a, 1000001, 3), page(a, a.findViewById(R.id.buttonBuy)));
    }

    @Test
    public void cartUrlForEachStockKind() {
        // request item: no quantity, the request page
        DetailActivity a = open(1000005);
        assertEquals("在庫なし", text(a.stockView, R.id.textViewStatus));
        assertEquals(View.GONE, a.findViewById(R.id.buttonNum).getVisibility());
        // A request item skips the cart: the buy button opens the request page with only the item
        // id.
        assertEquals("https://localhost/item/request?item_id=1000005", page(a, a.findViewById(R.id.buttonBuy)));

        // reservation item: the cart
        a = open(1000012);
        // The last child of viewSku carries the reservation message.
        assertEquals("予約商品です。", text(a.viewSku.getChildAt(a.viewSku.getChildCount() - 1), R.id.textViewMessage));
        assertEquals(cart(a, 1000012, 1), page(a, a.findViewById(R.id.buttonBuy)));

        // two SKU axes: the chosen pair's stock and options
        a = open(1000006);
        assertEquals("ホワイト", text(a.sku0View, R.id.textViewSkuSelect));
        assertEquals("S", text(a.sku1View, R.id.textViewSkuSelect));
        pick(a.sku0View.findViewById(R.id.layoutForeground), 1);
        pick(a.sku1View.findViewById(R.id.layoutForeground), 3);
        assertEquals("ブラック", text(a.sku0View, R.id.textViewSkuSelect));
        assertEquals("XL", text(a.sku1View, R.id.textViewSkuSelect));
        assertEquals("残りわずか", text(a.stockView, R.id.textViewStatus));
        // For this item the option values equal the list positions, so sku0=1 and sku1=3 echo the
        // picks; skuOptionValuesFromOne covers items where they differ.
        assertEquals(cart(a, 1000006, 1) + "&seq_sku_id=S1000006&sku1=3&sku0=1", page(a, a.findViewById(R.id.buttonBuy)));

        // one SKU axis: the second axis stays 0
        a = open(1000004);
        pick(a.sku0View.findViewById(R.id.layoutForeground), 1);
        assertEquals("45cm", text(a.sku0View, R.id.textViewSkuSelect));
        assertEquals("在庫なし", text(a.stockView, R.id.textViewStatus));
        // With one axis the second SKU view is never attached, and sku1 is sent as 0.
        assertEquals(null, a.sku1View.getParent());
        assertEquals(cart(a, 1000004, 1) + "&seq_sku_id=S1000004&sku1=0&sku0=1", page(a, a.findViewById(R.id.buttonBuy)));
    }

    @Test
    public void skuOptionValuesFromOne() {
        // option values 1, 2 and 1, 2, 3: the picked names, their stock and their values in the cart
        DetailActivity a = open(1000009);
        assertEquals("残りわずか", text(a.stockView, R.id.textViewStatus));
        pick(a.sku0View.findViewById(R.id.layoutForeground), 1);
        pick(a.sku1View.findViewById(R.id.layoutForeground), 2);
        assertEquals("ブラック", text(a.sku0View, R.id.textViewSkuSelect));
        assertEquals("27.0cm", text(a.sku1View, R.id.textViewSkuSelect));
        assertEquals("在庫なし", text(a.stockView, R.id.textViewStatus));
        // Worked example: axes with values 1, 2 and 1, 2, 3; picking positions 1 and 2 sends
        // sku0=2 and sku1=3, the values at those positions rather than the positions.
        assertEquals(cart(a, 1000009, 1) + "&seq_sku_id=S1000009&sku1=3&sku0=2", page(a, a.findViewById(R.id.buttonBuy)));
    }

    @Test
    public void timeSaleStates() throws Exception {
        DetailActivity a = open(1000003);
        // 1000003's sale has not begun yet, so the text gives its start time.
        assertTrue(text(root(a), R.id.textViewTimeSale).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d から開始"));

        a = open(1000017);
        // 1000017's sale is running and the text gives its end time.
        assertTrue(text(root(a), R.id.textViewTimeSale).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d まで"));

        a = open(1000002);
        TextView sale = a.findViewById(R.id.textViewTimeSale);
        // The pattern allows one digit of hours, so this sale must end less than ten hours from
        // now.
        assertTrue(sale.getText().toString().matches("残り \\d時間\\d+分"));
        assertEquals("14,800円", text(root(a), R.id.textViewUsualPrice));
        assertEquals("11,800円", text(root(a), R.id.textViewCurrentPrice));
        // the minute tick after the end: the ended text and the usual price alone
        Field end = DetailActivity.class.getDeclaredField("end");
        end.setAccessible(true);
        ((Calendar) end.get(a)).add(Calendar.HOUR, -6);
        // One minute of looper time lets the per-minute update run and see the ended sale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("タイムセールは終了しました", sale.getText().toString());
        assertEquals("14,800円", text(root(a), R.id.textViewUsualPrice));
        // After the end the current price and price-down views are hidden, leaving the usual price
        // alone.
        assertEquals(View.GONE, a.findViewById(R.id.textViewCurrentPrice).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.textViewPriceDown).getVisibility());
    }

    /** The choices of the quantity dialog. */
    private static int choices(DetailActivity a) {
        a.findViewById(R.id.buttonNum).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the entries of the dialog's list adapter; the dialog is left open.
        return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount();
    }

    @Test
    public void quantityBounds() {
        // Items 1000013 and 1000006 both offer 99 quantity choices.
        assertEquals(99, choices(open(1000013)));
        assertEquals(99, choices(open(1000006)));
        DetailActivity a = open(1000010);
        assertEquals("完売", text(a.stockView, R.id.textViewStatus));
        // A sold-out item offers no choices at all.
        assertEquals(0, choices(a));
    }

    /** Signs in at the stand-in as LoginActivity does: the login request's token, then the login. */
    private static void signIn(Resources r) throws Exception {
        LoginService login = new LoginService();
        assertEquals(LoginService.LoginApiResultType.OK,
                login.login(r, "testuser", "testpass1", login.loginRequest(r).token, false).type);
    }

    @Test
    public void favouriteNeedsSignIn() throws Exception {
        DetailActivity a = open(1000001);
        a.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Signed out, the favourite button sends to LoginActivity and the StubServer records
        // nothing.
        assertTrue(StubServer.favorites.isEmpty());

        signIn(a.getResources());
        // signIn alone leaves PreferenceManager's login flag unset, so the test sets it before
        // tapping again.
        PreferenceManager.getInstance(a).setLoginStatus(true);
        View favorite = a.findViewById(R.id.buttonFavorite);
        favorite.performClick();
        // settle waits for the background request to the StubServer to finish before the checks.
        AppTest.settle();
        assertEquals(Collections.singleton(1000001), StubServer.favorites.get("testuser"));
        assertFalse(favorite.isEnabled());
        // Once added, the button is disabled and shows the added drawable.
        assertEquals(R.drawable.btn_favorite_added_g, shadowOf(favorite.getBackground()).getCreatedFromResId());
    }

    @Test
    public void linksOpenTheirPages() {
        DetailActivity a = open(1000001);
        String[][] rows = {{"" + R.id.btn_detail, "/item/detail?item_id=1000001"},
                {"" + R.id.btn_reviews, "/item/review?item_id=1000001"},
                {"" + R.id.detailPointGet, "/shop/point?exhibiter_id=501"},
                {"" + R.id.detailPayment, "/item/payment?exhibit_id=1000001"},
                {"" + R.id.detailShipping, "/item/shipping?exhibit_id=1000001"},
                {"" + R.id.detailSentBack, "/shop/sentback?exhibiter_id=501"},
                {"" + R.id.detailEvalute, "/shop/evaluate?exhibiter_id=501"},
                {"" + R.id.detailInquiry, "/item/inquiry?exhibit_id=1000001"},
                {"" + R.id.detailShopTop, "/shop?exhibiter_id=501"}};
        for (String[] row : rows) {
            assertEquals("https://localhost" + row[1], page(a, a.findViewById(Integer.parseInt(row[0]))));
        }

        a.findViewById(R.id.detailShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share button starts a chooser wrapping an ACTION_SEND with the item page as text and
        // the title as subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://localhost/item/1000001", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("ステンレス クロノグラフ 腕時計 10気圧防水", share.getStringExtra(Intent.EXTRA_SUBJECT));

        a.findViewById(R.id.buttonRipple).performClick();
        Intent xcs = shadowOf(a).getNextStartedActivity();
        // Resolved through the package manager rather than read from getComponent, so the check
        // holds whether the start names the class or only matches its filter.
        assertEquals(XcsActivity.class.getName(), xcs.resolveActivity(a.getPackageManager()).getClassName());
        Uri uri = xcs.getData();
        assertEquals("1000001", uri.getQueryParameter("item_id"));
        // getQueryParameter decodes once, so matching Uri.encode of the image URL means the URL
        // sits encoded twice in the data URI.
        assertEquals(Uri.encode("http://localhost/img/item/1000001_1.png"), uri.getQueryParameter("item_image_url"));

        a.findViewById(R.id.ivItemImage).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Item 1000001 hands the viewer three image URLs.
        assertEquals(3, viewer.getStringArrayListExtra("image_url").size());
    }

    @Test
    public void apiFaultShowsMessageAndCloses() {
        DetailActivity a = open(9999999);
        // An id the StubServer does not know yields this toast, and the screen finishes.
        assertEquals("商品情報を取得できませんでした。", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
