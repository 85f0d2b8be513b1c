/*
 * Shows one item's detail screen. onCreate reads the item id from the launching intent and fetches
 * the item on an API task under a progress dialog; onSuccess then fills the shared fields (prices,
 * time-sale countdown, image carousel, SKU rows, stock text, quantity button) from the fetched
 * ItemInfo. Most taps reach the single onClick, which builds an https URL from the domain string
 * and an item, exhibit or exhibiter id and hands it to MainActivity through PAGE_MOVE_KEY and
 * EXTRA_GENERAL_URL. SKU choices flow through selectSkuItem into updateStockView and
 * updateSpinner, which rebuild the stock text and quantity list that the buy handler later reads.
 * Most fields are assigned only in onSuccess, so code reading them relies on the fetch having
 * completed.
 */
package com.lanretix.auoneshopping.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.DownloadableIcon;
import com.lanretix.auoneshopping.entity.ItemInfo;
import com.lanretix.auoneshopping.entity.ItemInfo.NameValue;
import com.lanretix.auoneshopping.entity.ItemInfo.ReviewInfo;
import com.lanretix.auoneshopping.entity.ItemInfo.StockInfo.SkuOptionInfo;
import com.lanretix.auoneshopping.entity.ItemInfo.TimesaleInfo;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.ApiCallUtil4Activity;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.FavoritesService;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;
import com.lanretix.auoneshopping.service.ItemInfoService;
import com.lanretix.auoneshopping.service.MaintenanceException;
import com.lanretix.auoneshopping.sql.DBConnection;
import com.lanretix.auoneshopping.util.BitmapDownloader;
import com.lanretix.auoneshopping.util.BitmapDownloader.PRIORITY;
import com.lanretix.auoneshopping.util.ResolutionUtil;
import com.lanretix.auoneshopping.viewer.ViewerActivity;
import com.lanretix.auoneshopping.widget.Carousel;
import com.lanretix.auoneshopping.widget.Carousel.CarouselUrlItem;
import com.lanretix.auoneshopping.widget.LazyLoadImageView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Intent extra key for the item id; proc reads it with a default of 0 when the extra is
	 * absent.
	 */
	public static String EXTRA_DETAIL_ITEM_ID = "detail_item_id";
	public static String EXTRA_DETAIL_PARENT_NAME = "detail_parent_name";

	private TextView tvTimeSale;
	private Handler handler;
	/**
	 * End instant of an open time sale, set in createdetailView and read by timeSaleCount on each
	 * countdown tick.
	 */
	private Calendar end;
	/**
	 * Prices as received. When the sale ends, timeSaleCount re-renders the price block with
	 * usualPrice as the only price.
	 */
	private String usualPrice;
	private String currentPrice;
	private LinearLayout layoutRate;
	private LinearLayout fieldStatus;
	private LinearLayout fieldPayment;
	private String itemTitle;
	private LazyLoadImageView ivItemImage;
	private Carousel thambnails;
	/**
	 * Carousel bookkeeping filled in onSuccess: each carousel item maps to its popup image URL and
	 * to its position in imageUrls, which onClickCalousel and the viewer rely on.
	 */
	Map<Carousel.CarouselItem, URL> calouselUrlMap;
	Map<Carousel.CarouselItem, Integer> calouselIndexMap;
	ArrayList<Carousel.CarouselItem> carouselItems;
	ArrayList<String> imageUrls;
	private String shareURL;
	private Button buttonDetail;
	private Button buttonBuy;
	private Button buttonRipple;

	private LinearLayout layoutShare;

	private LinearLayout layoutPointGet;

	private LinearLayout layoutPayment;

	private LinearLayout layoutShipping;

	private LinearLayout layoutSentBack;

	private LinearLayout layoutEvalute;

	private LinearLayout layoutInquiry;

	private LinearLayout layoutShopTop;
	private Button buttonViewRevirews;
	private View detailView;
	/**
	 * Option value to display name, one map per SKU axis. TreeMap keeps values ascending, so a
	 * value's rank is both its position in the choice dialog and its coordinate in skuStockMap.
	 */
	private TreeMap<Integer, String> sku0SelectMap;
	private TreeMap<Integer, String> sku1SelectMap;
	private String sku0Name;
	private String sku1Name;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_SKU_0 = 0;
	private final int DIALOG_SKU_1 = 1;
	/**
	 * Selected option value per axis (a map key, not a list position); the buy handler puts both
	 * into the cart URL.
	 */
	private int sku0SelectedItem;
	private int sku1SelectedItem;
	/**
	 * Stock status text keyed by (axis-0 position, axis-1 position). Non-null only for items with
	 * SKU options; its presence switches updateStockView and the buy URL into SKU mode.
	 */
	private Map<XyKey, String> skuStockMap;
	View sku0View;
	View sku1View;
	View stockView;
	/**
	 * Assigned in proc and read by the success callback, the click handlers and the stock helpers
	 * afterwards.
	 */
	ItemInfo itemInfo = null;
	int item_id;
	/**
	 * Quantity choices 1..n, rebuilt by each updateSpinner call and shown by the quantity dialog.
	 */
	ArrayAdapter<Integer> adapter;
	LinearLayout viewSku;

	/**
	 * Sets up the custom title bar and starts the item fetch; everything that depends on the item
	 * is built in onSuccess once it arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestFeature before setContentView and setFeatureInt after it;
		// otherwise the custom title bar is not applied and requestFeature throws.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.actionbar);
		// The reload button is hidden and the title blanked until the shop name is known.
		View reload = findViewById(R.id.button_reload);
		reload.setVisibility(View.GONE);
		TextView textTitle = (TextView) findViewById(R.id.textView_title);
		textTitle.setText("");



		ApiCallUtil4Activity<ItemInfo> task = new ApiCallUtil4Activity<ItemInfo>(
				this) {
			protected ItemInfo proc() throws InterruptedException, IOException,
					MaintenanceException, ApiFaultException {
				ItemInfoService itemInfoService = new ItemInfoService(
						getResources());
				// Reading the id here means item_id is set before any click handler builds a URL
				// from it.
				item_id = getIntent().getIntExtra(EXTRA_DETAIL_ITEM_ID, 0);
				itemInfo = itemInfoService.getItemInfo(item_id);
				return itemInfo;
			}

			// Without ItemInfo nothing on the screen can be filled, so a fault shows an error
			// toast and closes the activity.
			protected void onApiFault(ApiFaultException e) {
				Toast.makeText(DetailActivity.this,
						getString(R.string.text_detail_item_error),
						Toast.LENGTH_LONG).show();
				close();
			}

			protected void onSuccess(ItemInfo result) {
				TextView textTitle = (TextView) findViewById(R.id.textView_title);
				textTitle.setText(itemInfo.shop_name);
				itemTitle = itemInfo.item_title;

				detailView = findViewById(R.id.detailMain);
				// Runs before the carousel setup; it assigns ivItemImage, which thumbnail clicks
				// later load into.
				createdetailView(detailView, itemInfo, getResources());

				carouselItems = new ArrayList<Carousel.CarouselItem>();
				calouselUrlMap = new HashMap<Carousel.CarouselItem, URL>();
				calouselIndexMap = new HashMap<Carousel.CarouselItem, Integer>();
				imageUrls = new ArrayList<String>();
				int index = 0;
				// An image enters the carousel only if thum is non-null and thum and pop parse as URLs.
				// index counts only accepted images, so an entry's carousel index equals its
				// position in imageUrls. For example, with three images where the second lacks
				// thum, indexes 0 and 1 map to the first and third images.
				for (ItemInfo.ImageUrl urls : itemInfo.image_url) {
					if (urls.thum != null) {
						try {
							// The carousel shows thum, and a click loads pop into the main image.
							// imageUrls stores the full image URL for the viewer.
							URL url = new URL(urls.thum);
							URL popUpUrl = new URL(urls.pop);
							Carousel.CarouselUrlItem carouselItem = new Carousel.CarouselUrlItem(
									url) {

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
									// A thumbnail click swaps the main image through
									// onClickCalousel.
									onClickCalousel(this);
								}

							};
							calouselUrlMap.put(carouselItem, popUpUrl);
							calouselIndexMap.put(carouselItem, index);
							carouselItems.add(carouselItem);

							imageUrls.add(urls.image);

							index++;
						} catch (MalformedURLException e) {
							// skip images with an invalid URL
						}

					}

				}

				// With no accepted image the carousel is hidden and thambnails stays null, which
				// onPause and onResume check before use.
				if (index <= 0) {
					Carousel carousel = (Carousel) findViewById(R.id.carouselThambnail);
					carousel.setVisibility(View.GONE);
				} else {
					thambnails = (Carousel) findViewById(R.id.carouselThambnail);
					thambnails.useNoImage(true);
					thambnails
							.initUrlChildren(
									carouselItems,
									5,
									ResolutionUtil
											.dipToPx(50, DetailActivity.this),
									ResolutionUtil
											.dipToPx(50, DetailActivity.this));
				}

				buttonDetail = (Button) findViewById(R.id.btn_detail);
				buttonDetail.setOnClickListener(DetailActivity.this);

				ReviewInfo reviewInfo = itemInfo.review_info;
				// The reviews button is hidden only when average, count and star icon are all
				// missing; createdetailView uses the inverse test to decide whether to build the
				// rating row.
				if (isEnpty(reviewInfo.rvavg) && isEnpty(reviewInfo.rvnum)
						&& reviewInfo.rvstar_icon == null) {
					buttonViewRevirews = (Button) findViewById(R.id.btn_reviews);
					buttonViewRevirews.setVisibility(View.GONE);
				} else {
					buttonViewRevirews = (Button) findViewById(R.id.btn_reviews);
					buttonViewRevirews
							.setOnClickListener(DetailActivity.this);

				}

				// Both SKU rows and the stock row are inflated unattached; only the branches below
				// that need them add them to layout_sku.
				sku0View = getLayoutInflater().inflate(R.layout.detail_sku,
						null);
				sku1View = getLayoutInflater().inflate(R.layout.detail_sku,
						null);
				stockView = getLayoutInflater().inflate(R.layout.detail_stock,
						null);

				buttonBuy = (Button) findViewById(R.id.buttonBuy);

				// Three modes follow: request items (request_flg parses as "true", case ignored;
				// null gives false), reservation items (reservation info present with both dates
				// non-empty), and normal items. Each sets the buy button's look and click target
				// differently.
				if (Boolean.valueOf(itemInfo.stock_info.request_flg)) {
					// リクエスト項目
					TextView tvLinkName;
					tvLinkName = (TextView) stockView
							.findViewById(R.id.textViewLinkName);
					tvLinkName.setText(getResources().getString(
							R.string.text_detail_stock));

					TextView tvStatus = (TextView) stockView
							.findViewById(R.id.textViewStatus);
					tvStatus.setText(getString(R.string.text_detail_stock_false));
					View messageView = getLayoutInflater().inflate(
							R.layout.detail_message, null);

					TextView tvMessage = (TextView) messageView
							.findViewById(R.id.textViewMessage);
					// Request items hide the quantity controls, since the request page is opened
					// without a quantity.
					findViewById(R.id.textViewNumLabel).setVisibility(View.GONE);
					findViewById(R.id.buttonNum).setVisibility(View.GONE);
					tvMessage.setText(R.string.text_detail_request);

					// Clearing the text lets the state drawable alone serve as the button face.
					buttonBuy.setText(null);
					buttonBuy.setBackgroundResource(R.drawable.request_button_state);
					viewSku = (LinearLayout) findViewById(R.id.layout_sku);
					viewSku.addView(stockView);
					viewSku.addView(messageView);

					// For request items the buy button opens the request page for item_id instead
					// of going through onClick's cart path.
					buttonBuy
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent(
											DetailActivity.this,
											MainActivity.class);
									String url = "https://"
											+ getString(R.string.domain)
											+ getString(R.string.item_request_url,
													item_id);
									intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
									intent.putExtra(EXTRA_GENERAL_URL, url);
									startActivity(intent);

								}

							});
				} else if (itemInfo.reservation_info != null
						&& !isEnpty(itemInfo.reservation_info.sales_start_date)
						&& !isEnpty(itemInfo.reservation_info.tran_date)) {
					// 予約項目

					viewSku = (LinearLayout) findViewById(R.id.layout_sku);
					// state is indexed by axis-0 position, then axis-1 position. skuStockMap is
					// filled before createSKUField because its selectSkuItem calls reach
					// updateStockView, which reads skuStockMap for the stock text.
					SkuOptionInfo skuInfo = itemInfo.stock_info.sku_option_info;
					if (skuInfo != null) {
						skuStockMap = new HashMap<XyKey, String>();
						for (int x = 0; x < skuInfo.state.size(); x++) {
							for (int y = 0; y < skuInfo.state.get(x).size(); y++) {
								XyKey key = new XyKey(x, y);
								skuStockMap
										.put(key, skuInfo.state.get(x).get(y));
							}
						}

						createSKUField(skuInfo);

						TextView tvLinkName;
						tvLinkName = (TextView) stockView
								.findViewById(R.id.textViewLinkName);
						tvLinkName.setText(getResources().getString(
								R.string.text_detail_stock));

						viewSku = (LinearLayout) findViewById(R.id.layout_sku);
						viewSku.addView(stockView);

					} else {
						// Items without SKU options get stock text and quantity list from
						// stock_info alone.
						createStock();
					}

					View messageView = getLayoutInflater().inflate(
							R.layout.detail_message, null);

					TextView tvMessage = (TextView) messageView
							.findViewById(R.id.textViewMessage);
					tvMessage.setText(R.string.text_detail_reservation);

					viewSku.addView(messageView);

					buttonBuy.setText(null);
					buttonBuy
							.setBackgroundResource(R.drawable.reserve_button_state);
					// Reservation items share the normal buy path in onClick; only the button
					// artwork and the message row differ.
					buttonBuy.setOnClickListener(DetailActivity.this);

				}

				else {
					// 通常項目
					SkuOptionInfo skuInfo = itemInfo.stock_info.sku_option_info;
					// Same SKU setup as the reservation branch, without the message row or the
					// changed button look.
					if (skuInfo != null) {
						skuStockMap = new HashMap<XyKey, String>();
						for (int x = 0; x < skuInfo.state.size(); x++) {
							for (int y = 0; y < skuInfo.state.get(x).size(); y++) {
								XyKey key = new XyKey(x, y);
								skuStockMap
										.put(key, skuInfo.state.get(x).get(y));
							}
						}

						createSKUField(skuInfo);

						TextView tvLinkName;
						tvLinkName = (TextView) stockView
								.findViewById(R.id.textViewLinkName);
						tvLinkName.setText(getResources().getString(
								R.string.text_detail_stock));

						viewSku = (LinearLayout) findViewById(R.id.layout_sku);
						viewSku.addView(stockView);

					} else {
						createStock();
					}

					buttonBuy.setOnClickListener(DetailActivity.this);
				}

				final Button buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
				buttonFavorite.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PreferenceManager preferenceManager = PreferenceManager
								.getInstance(DetailActivity.this);
						// Logged out: open login without calling the API. Logged in: disable the
						// button first, so a repeated tap cannot start a second request while one
						// is running.
						if (!preferenceManager.getLoginStatus()) {
							Intent intent = new Intent(DetailActivity.this,
									LoginActivity.class);
							startActivity(intent);
						} else {
							buttonFavorite.setEnabled(false);
							ApiCallUtil4Activity<FavoritesService.Status> task = new ApiCallUtil4Activity<FavoritesService.Status>(
									DetailActivity.this) {
								protected FavoritesService.Status proc()
										throws InterruptedException,
										IOException, MaintenanceException,
										ApiFaultException {
									FavoritesService servise = new FavoritesService(
											getResources());
									return servise
											.favorites(itemInfo.exhibit_id);
								}

								// OK and NG leave the button disabled and show the added or
								// already-added artwork; NEED_LOGIN opens login and also leaves it
								// disabled; any other status, or null, re-enables it so the user
								// can retry.
								protected void onSuccess(
										FavoritesService.Status result) {
									if (result != null) {
										if (result
												.equals(FavoritesService.Status.OK)) {
											buttonFavorite
													.setBackgroundResource(R.drawable.btn_favorite_added_g);
										} else if (result
												.equals(FavoritesService.Status.NG)) {
											buttonFavorite
													.setBackgroundResource(R.drawable.btn_favorite_already_g);
										} else if (result
												.equals(FavoritesService.Status.NEED_LOGIN)) {
											Intent intent = new Intent(
													DetailActivity.this,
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

				buttonRipple = (Button) findViewById(R.id.buttonRipple);
				buttonRipple.setOnClickListener(DetailActivity.this);

				// The point-get row stays visible only when irv_campaign_flg parses as "true".
				if (!Boolean.valueOf(reviewInfo.irv_campaign_flg)) {
					View viewPointGet = findViewById(R.id.detailPointGetBase);
					viewPointGet.setVisibility(View.GONE);

				}
				layoutShare = (LinearLayout) findViewById(R.id.detailShare);
				layoutShare.setOnClickListener(DetailActivity.this);

				layoutPointGet = (LinearLayout) findViewById(R.id.detailPointGet);
				layoutPointGet.setOnClickListener(DetailActivity.this);

				layoutPayment = (LinearLayout) findViewById(R.id.detailPayment);
				layoutPayment.setOnClickListener(DetailActivity.this);

				layoutShipping = (LinearLayout) findViewById(R.id.detailShipping);
				layoutShipping.setOnClickListener(DetailActivity.this);

				layoutSentBack = (LinearLayout) findViewById(R.id.detailSentBack);
				layoutSentBack.setOnClickListener(DetailActivity.this);

				layoutEvalute = (LinearLayout) findViewById(R.id.detailEvalute);
				layoutEvalute.setOnClickListener(DetailActivity.this);

				layoutInquiry = (LinearLayout) findViewById(R.id.detailInquiry);
				layoutInquiry.setOnClickListener(DetailActivity.this);

				layoutShopTop = (LinearLayout) findViewById(R.id.detailShopTop);
				layoutShopTop.setOnClickListener(DetailActivity.this);

				// Shared page URL uses http and item_url followed by the id; the browse log in
				// createdetailView records the same string.
				shareURL = "http://" + getString(R.string.domain)
						+ getString(R.string.item_url) + item_id;

				// shipping
				if (itemInfo.ship_fee_string != null) {
					// When ship_fee_string is null the shipping view keeps its layout text.
					TextView tvShipping = (TextView) findViewById(R.id.textViewShipping);
					String text = getString(R.string.text_detail_list_shipping)
							+ itemInfo.ship_fee_string;
					tvShipping.setText(text);
				}

			}

			// Adds one row per axis whose name is non-empty. Each row's foreground carries its
			// axis number as a tag for SkuClickListener, and the smallest option value is
			// preselected so the stock text and quantity list exist before any user choice. An
			// axis with a name must have at least one option, because firstKey throws
			// NoSuchElementException on an empty map.
			private void createSKUField(SkuOptionInfo skuInfo) {
				LinearLayout skuField = (LinearLayout) findViewById(R.id.layout_sku);
				if (!isEnpty(skuInfo.name_0)) {
					TextView tv = (TextView) sku0View
							.findViewById(R.id.textViewLinkName);
					sku0Name = skuInfo.name_0;
					tv.setText(sku0Name);
					sku0SelectMap = new TreeMap<Integer, String>();
					for (NameValue skuSelect : skuInfo.sku_select_0) {
						// Options sharing a value collapse to one entry, with the later name kept.
						sku0SelectMap.put(skuSelect.value, skuSelect.name);
					}
					// On first load axis 0 is selected while sku1SelectMap is still null, so
					// updateStockView treats axis 1 as position 0 for that call.
					sku0SelectedItem = sku0SelectMap.firstKey();
					selectSkuItem(0, sku0SelectedItem);
					LinearLayout foreground = (LinearLayout) sku0View
							.findViewById(R.id.layoutForeground);
					foreground.setTag(Integer.valueOf(0));
					foreground
							.setOnClickListener(new DetailActivity.SkuClickListener());

					skuField.addView(sku0View);
				}

				if (!isEnpty(skuInfo.name_1)) {
					TextView tv = (TextView) sku1View
							.findViewById(R.id.textViewLinkName);
					sku1Name = skuInfo.name_1;
					tv.setText(sku1Name);
					sku1SelectMap = new TreeMap<Integer, String>();
					for (NameValue skuSelect : skuInfo.sku_select_1) {
						sku1SelectMap.put(skuSelect.value, skuSelect.name);
					}
					sku1SelectedItem = sku1SelectMap.firstKey();
					selectSkuItem(1, sku1SelectedItem);

					LinearLayout foreground = (LinearLayout) sku1View
							.findViewById(R.id.layoutForeground);
					foreground.setTag(Integer.valueOf(1));
					foreground
							.setOnClickListener(new DetailActivity.SkuClickListener());

					skuField.addView(sku1View);
				}
			}

			// Dismisses the progress dialog shown in onCreate just before execute.
			@Override
			protected void onFinally() {
				super.onFinally();
				dismissProgressDialog();
			}

		};
		// The dialog is shown before execute so it is up for the whole fetch.
		showProgressDialog();
		task.execute();
	}

	protected void close() {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The carousel exists only after a successful load with at least one image, hence the null
		// check here and in onResume.
		if (thambnails != null) {
			thambnails.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (thambnails != null) {
			thambnails.resume();
		}
	}

	// 商品詳細の各項目を設定する
	private void createdetailView(final View detailView,
			final ItemInfo itemInfo, Resources resources) {

		// image_url
		ivItemImage = (LazyLoadImageView) detailView
				.findViewById(R.id.ivItemImage);
		// The image tag holds the image index; it is null on first build, so image 0 is loaded.
		// onClickCalousel later updates the tag and onClick passes it to the viewer.
		Integer index = (Integer) ivItemImage.getTag();
		if (index == null)
			index = 0;
		if (itemInfo.image_url != null && itemInfo.image_url.size() > 0) {
			try {
				URL imageUrl = new URL(itemInfo.image_url.get(index).image);
				ivItemImage
						.setFailedImage(getResources().getDrawable(
								R.drawable.image_cache_no_image));
				BitmapDownloader.getInstance(getResources())
						.orderDownloadBitmap(imageUrl, ivItemImage);
				ivItemImage.setOnClickListener(this);

				// Records the view with the item id, the first image URL and the http item page
				// URL. It sits inside the try, so a malformed image URL skips the log as well as
				// the image.
				GoodsBrowseLogService service = new GoodsBrowseLogService(this);
				service.shown(item_id, itemInfo.image_url.get(0).image, "http://"
						+ getString(R.string.domain) + getString(R.string.item_url) + item_id);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		// item_title
		TextView tvTitle = (TextView) detailView.findViewById(R.id.tvItemTitle);
		// Title text goes straight from the item; itemTitle holds the same value for sharing and
		// the viewer.
		tvTitle.setText(itemInfo.item_title);

		// price

		usualPrice = itemInfo.usual_price;
		currentPrice = itemInfo.current_price;

		// Initial price rendering; timeSaleCount calls updatePrice again when a running sale ends.
		updatePrice(detailView, usualPrice, currentPrice);

		// timesale_info
		final TimesaleInfo timesaleInfo = itemInfo.timesale_info;
		tvTimeSale = (TextView) detailView.findViewById(R.id.textViewTimeSale);
		// timesale_info and its status string must be non-null here, as both are dereferenced
		// without checks.
		if (timesaleInfo.timesale_st.equals("RS")) {// RS（タイムセール開始前）
			tvTimeSale
					.setText(resources
							.getString(R.string.text_detail_timesale_before,
									timesaleInfo.timesale_start_date));

		} else if (timesaleInfo.timesale_st.equals("OP")) {// OP（タイムセール中）
			// Parses the end time as year/month/day hour:minute in the device time zone. An
			// unparsable string leaves date null, so no countdown starts and the label keeps its
			// layout text.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm");
			Date date = null;
			try {
				date = dateFormat.parse(timesaleInfo.timesale_end_date);
			} catch (ParseException e) {
			}

			if (date != null) {
				Calendar now = Calendar.getInstance();
				end = Calendar.getInstance();
				end.clear();
				end.setTime(date);

				// Sale still running: render now, then post the counter every 60 000 ms. The
				// Runnable re-posts itself only while timeSaleCount returns true, so ticking stops
				// once the sale ends. Already past: a single call shows the ended text and
				// switches the price display.
				if (now.before(end)) {

					handler = new Handler();
					Runnable counter = new Runnable() {
						@Override
						public void run() {
							if (timeSaleCount(timesaleInfo.timesale_end_date)) {
								handler.postDelayed(this, 1000 * 60);
							}
						}
					};
					timeSaleCount(timesaleInfo.timesale_end_date);
					handler.postDelayed(counter, 1000 * 60);
				} else {
					timeSaleCount(timesaleInfo.timesale_end_date);
				}
			}

		} else {// タイムセール対象外
			TextView tvTimeSale = (TextView) detailView
					.findViewById(R.id.textViewTimeSale);
			tvTimeSale.setVisibility(View.GONE);
		}

		// bp_value
		if (itemInfo.bp_value != null) {
			// The rate view is shown whenever bp_value is non-null; bp_rate itself is not checked.
			TextView tvBpValue = (TextView) detailView
					.findViewById(R.id.tvBpValue);
			tvBpValue.setText(itemInfo.bp_value);
			TextView tvBpRate = (TextView) detailView
					.findViewById(R.id.tvBpRate);
			tvBpRate.setText(itemInfo.bp_rate);
		} else {
			TextView tvBpValue = (TextView) detailView
					.findViewById(R.id.tvBpValue);
			tvBpValue.setVisibility(View.GONE);
			TextView tvBpRate = (TextView) detailView
					.findViewById(R.id.tvBpRate);
			tvBpRate.setVisibility(View.GONE);

		}
		// mg_value
		if (getResources().getBoolean(R.bool.bidders_flag)
				&& itemInfo.mg_value != null
				&& itemInfo.mg_value.length() != 0) {
			// mg_value is shown only when the bidders_flag resource is true and the value is
			// non-empty.
			TextView tvMgValue = (TextView) detailView
					.findViewById(R.id.tvMgValue);
			tvMgValue.setText(itemInfo.mg_value);
		} else {
			TextView tvMgValue = (TextView) detailView
					.findViewById(R.id.tvMgValue);
			tvMgValue.setVisibility(View.GONE);
		}

		// review_info
		ReviewInfo reviewInfo = itemInfo.review_info;
		// The rating row is built when any review field exists: star icon first, then average and
		// count joined with no separator.
		if (!isEnpty(reviewInfo.rvavg) || !isEnpty(reviewInfo.rvnum)
				|| reviewInfo.rvstar_icon != null) {
			layoutRate = (LinearLayout) findViewById(R.id.layoutRate);
			TextView tvReview = new TextView(this);
			tvReview.setText(reviewInfo.rvavg + reviewInfo.rvnum);
			if (reviewInfo.rvstar_icon != null) {
				LazyLoadImageView lliv = reviewInfo.rvstar_icon
						.createLazyLoadImageView(this);
				if (lliv != null) {
					layoutRate.addView(lliv);
				}
			}
			layoutRate.addView(tvReview);
		}

		// icons
		fieldStatus = (LinearLayout) findViewById(R.id.layoutStatus);
		// Icons are added in list order; icons whose view creation returns null are skipped.
		if (itemInfo.icons != null) {
			for (DownloadableIcon icon : itemInfo.icons) {
				LazyLoadImageView lliv = icon.createLazyLoadImageView(this);
				if (lliv != null) {
					fieldStatus.addView(lliv);
				}
			}
		}

		// deal_type_icons
		fieldPayment = (LinearLayout) findViewById(R.id.layoutPayment);
		if (itemInfo.deal_type_icons != null) {
			for (DownloadableIcon icon : itemInfo.deal_type_icons) {
				LazyLoadImageView lliv = icon.createLazyLoadImageView(this);
				if (lliv != null) {
					fieldPayment.addView(lliv);
				}
			}
		}
	}

	/**
	 * With no usual price, the single price goes into the usual-price view and the current-price
	 * view and price-down marker are hidden. Otherwise both prices show with the marker; for
	 * example usual "1,000" and current "800" put 1,000 in the usual view and 800 in the red view.
	 */
	private void updatePrice(final View detailView, String usualPrice,
			String currentPrice) {
		TextView tvNormalPrice = (TextView) detailView
				.findViewById(R.id.textViewUsualPrice);
		TextView tvRedPrice = (TextView) detailView
				.findViewById(R.id.textViewCurrentPrice);
		View tvPriceDown = detailView.findViewById(R.id.textViewPriceDown);

		if (usualPrice == null || usualPrice.length() == 0) {
			tvNormalPrice.setText(currentPrice);
			tvRedPrice.setVisibility(View.GONE);
			tvPriceDown.setVisibility(View.GONE);
		} else {
			tvRedPrice.setText(currentPrice);
			tvNormalPrice.setText(usualPrice);
			tvPriceDown.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True for null or zero length; a string of spaces counts as non-empty.
	 */
	boolean isEnpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * Routes taps by identity against the views stored in onSuccess; most branches open
	 * MainActivity on a URL built from the domain string and an id.
	 */
	@Override
	public void onClick(View v) {
		if (v == ivItemImage) {
			Intent intent = new Intent(this, ViewerActivity.class);
			intent.putExtra("name", itemTitle);
			// Sends the index last set by onClickCalousel, so the viewer opens on the image
			// currently shown.
			intent.putExtra("image_index", (Integer) v.getTag());
			intent.putStringArrayListExtra("image_url", imageUrls);
			startActivity(intent);
		} else if (v == buttonDetail) {
			Intent intent = new Intent(this, MainActivity.class);
			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_detail_url, item_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == buttonViewRevirews) {
			Intent intent = new Intent(this, MainActivity.class);
			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_review_url, item_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == buttonBuy) {
			Intent intent = new Intent(this, MainActivity.class);
			Button spinnerNum = (Button) findViewById(R.id.buttonNum);
			// The quantity comes from the button's text, so that text must be a whole number or
			// parseInt throws NumberFormatException; updateSpinner's dialog writes it.
			int num = Integer.parseInt((String) spinnerNum.getText());
			DBConnection db = DBConnection.getInstance(this);
			// The affiliate parameter is the stored value followed by the affid_version string and
			// a fixed suffix.
			String affId = db.getAffId(this);
			affId += getString(R.string.affid_version);
			affId += "11000";
			String url = "https://" + getString(R.string.domain)
					+ getString(R.string.item_add_cart_url, item_id, num, affId);

			// SKU parameters are appended only in SKU mode; the format arguments are seq_sku_id,
			// then the axis-1 value, then the axis-0 value.
			if (skuStockMap != null) {
				url += getString(R.string.item_sku_option,
						itemInfo.stock_info.sku_option_info.seq_sku_id,
						sku1SelectedItem, sku0SelectedItem);
			}

			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == layoutShare) {

			// shareURL stays null until onSuccess, so taps before then do nothing.
			if (shareURL != null) {
				sharePage(itemTitle, shareURL);
			}

		} else if (v == layoutPointGet) {
			// Point-get, sent-back, evaluation and shop-top pages are keyed by exhibiter_id;
			// payment, shipping and inquiry pages by exhibit_id.
			Intent intent = new Intent(this, MainActivity.class);

			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_pointget_url,
							itemInfo.exhibiter_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);

		} else if (v == layoutPayment) {
			Intent intent = new Intent(this, MainActivity.class);

			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_payment_url,
							itemInfo.exhibit_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == layoutShipping) {
			Intent intent = new Intent(this, MainActivity.class);

			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_shipping_url,
							itemInfo.exhibit_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == layoutSentBack) {
			Intent intent = new Intent(this, MainActivity.class);

			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_sentback_url,
							itemInfo.exhibiter_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == layoutEvalute) {
			Intent intent = new Intent(this, MainActivity.class);

			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_evalute_url,
							itemInfo.exhibiter_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == layoutInquiry) {
			Intent intent = new Intent(this, MainActivity.class);

			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_inquiry_url,
							itemInfo.exhibit_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == layoutShopTop) {
			Intent intent = new Intent(this, MainActivity.class);
			String url = "https://" + getResources().getString(R.string.domain)
					+ getResources().getString(R.string.item_shoptop_url,
							itemInfo.exhibiter_id);
			intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
			intent.putExtra(EXTRA_GENERAL_URL, url);
			startActivity(intent);
		} else if (v == buttonRipple) {
			// Builds a view intent on XcsActivity's URI with the exhibit id and the encoded first
			// image URL as query parameters, and lets the system resolve it.
			Uri uri = XcsActivity.XCS_URI
					.buildUpon()
					.appendQueryParameter("item_id",
							String.valueOf(itemInfo.exhibit_id))
					.appendQueryParameter(
							"item_image_url",
							Uri.encode(itemInfo.image_url.get(0).image)).build();

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

	/**
	 * Records the thumbnail's index on the main image's tag, then loads its popup URL into the
	 * main image at high download priority.
	 */
	protected void onClickCalousel(CarouselUrlItem carouselItem) {
		ivItemImage.setTag(calouselIndexMap.get(carouselItem));
		BitmapDownloader.getInstance(getResources()).orderDownloadBitmap(
				calouselUrlMap.get(carouselItem), ivItemImage,
				PRIORITY.HIGH);
	}

	/**
	 * メニューのinflate
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu_native, menu);

		return true;
	}

	/**
	 * Opens the choice dialog for the axis stored in the tapped row's tag; other tag values do
	 * nothing.
	 */
	private class SkuClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Integer sku = (Integer) v.getTag();
			switch (sku) {
			case 0:
				showDialog(DIALOG_SKU_0);
				break;
			case 1:
				showDialog(DIALOG_SKU_1);
				break;
			}
		}

	}

	/**
	 * Activity-managed dialogs are created once per id and reused by later showDialog calls, so
	 * each list reflects its option map as it stood at first open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SKU_0: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(sku0Name);

			// entrySet walks values in ascending order, so list position equals the value's rank
			// in the map.
			List<String> skuValueList = new ArrayList<String>();
			for (Map.Entry<Integer, String> entry : sku0SelectMap.entrySet()) {
				skuValueList.add(entry.getValue());
			}

			String[] values = skuValueList.toArray(new String[0]);
			builder.setItems(values, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The option value at list position "which" is passed to selectSkuItem, which
					// stores it as the selection and also uses it as a map key.
					selectSkuItem(0, new ArrayList<Integer>(sku0SelectMap.keySet()).get(which));
				}
			});
			dialog = builder.create();
			break;
		}

		case DIALOG_SKU_1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(sku1Name);

			List<String> skuValueList = new ArrayList<String>();
			for (Map.Entry<Integer, String> entry : sku1SelectMap.entrySet()) {
				skuValueList.add(entry.getValue());
			}

			String[] values = skuValueList.toArray(new String[0]);
			builder.setItems(values, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectSkuItem(1, new ArrayList<Integer>(sku1SelectMap.keySet()).get(which));
				}
			});
			dialog = builder.create();

			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Without remain_num_string only the quantity list is built, from remain_num, and no stock row
	 * is added. With it, the stock row is added and updateStockView, with skuStockMap null, shows
	 * the string.
	 */
	private void createStock() {
		if (isEnpty(itemInfo.stock_info.remain_num_string)) {
			updateSpinner(itemInfo.stock_info.remain_num);
		} else {
			TextView tvLinkName;
			tvLinkName = (TextView) stockView.findViewById(R.id.textViewLinkName);
			tvLinkName.setText(getResources().getString(
					R.string.text_detail_stock));

			viewSku = (LinearLayout) findViewById(R.id.layout_sku);
			viewSku.addView(stockView);

			updateStockView();
		}
	}

	/**
	 * The stored option value is used as a sku0SelectMap or sku1SelectMap key for the label, and
	 * its position in that map as an XyKey coordinate for the stock lookup. A value with no map
	 * entry shows no name.
	 */
	private void selectSkuItem(int sku, int which) {
		// Each case stores the value, shows its name in that axis's row and refreshes stock and
		// quantity; other axis numbers are ignored.
		switch (sku) {
		case 0: {
			sku0SelectedItem = which;
			String selectName = sku0SelectMap.get(sku0SelectedItem);
			TextView status = (TextView) sku0View
					.findViewById(R.id.textViewSkuSelect);
			status.setText(selectName);
			updateStockView();
			break;
		}
		case 1: {
			sku1SelectedItem = which;
			String selectName = sku1SelectMap.get(sku1SelectedItem);
			TextView status = (TextView) sku1View
					.findViewById(R.id.textViewSkuSelect);
			status.setText(selectName);
			updateStockView();
			break;
		}

		default:
			break;
		}
	}

	private void updateStockView() {
		int stockNum;
		// No SKU options: show the item-wide stock string and size the quantity list from
		// remain_num.
		if (skuStockMap == null) {
			TextView tvStatus = (TextView) stockView
					.findViewById(R.id.textViewStatus);
			tvStatus.setText(itemInfo.stock_info.remain_num_string);
			stockNum = itemInfo.stock_info.remain_num;
		} else {
			// x and y are the positions of the axis-0 and axis-1 selected values in ascending value
			// order (0 for an axis without options), matching how skuStockMap was filled. A
			// combination with no entry shows no status text.
			XyKey key = new XyKey(sku0SelectMap == null ? 0 : sku0SelectMap.headMap(sku0SelectedItem).size(),
					sku1SelectMap == null ? 0 : sku1SelectMap.headMap(sku1SelectedItem).size());
			TextView tvStatus = (TextView) stockView
					.findViewById(R.id.textViewStatus);
			tvStatus.setText(skuStockMap.get(key));
			// In SKU mode the quantity list is fixed at 99 entries whatever the status text says.
			stockNum = 99;
		}

		// create spinner
		updateSpinner(stockNum);
	}

	/**
	 * Fills adapter with 1..min(stockNum, 99): 120 gives 1 to 99, 3 gives 1, 2, 3, and 0 or less
	 * gives an empty list. The click listener is replaced on each call so it shows the newest
	 * adapter.
	 */
	private void updateSpinner(int stockNum) {

		adapter = new ArrayAdapter<Integer>(this,
				R.layout.slim_spinner_dropdown_item);
		if (stockNum > 99) {
			for (int i = 1; i <= 99; i++) {
				adapter.add(i);
			}
		} else {
			for (int i = 1; i <= stockNum; i++) {
				adapter.add(i);
			}
		}
		adapter.setDropDownViewResource(R.layout.slim_spinner_dropdown_item);
		final Button buttonNum = (Button) findViewById(R.id.buttonNum);
		buttonNum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						DetailActivity.this);
				// Preselects the entry matching the current text, e.g. text "5" selects position
				// 4. Choosing writes that number back to the button.
				alert.setTitle(R.string.text_detail_label_quantity)
						.setSingleChoiceItems(
								adapter,
								Integer.parseInt(buttonNum.getText().toString())-1,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										final Integer num = adapter
												.getItem(which);
										buttonNum.setText(num.toString());
										dialog.dismiss();
									}
								}).setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								}).show();
			}
		});
	}

	/**
	 * Returns false once toRemainTime returns null (end reached), after showing the ended text and
	 * re-rendering with usualPrice as the only price; while time remains it shows the remaining
	 * text and returns true, telling the counter to re-post.
	 */
	boolean timeSaleCount(String end_date) {
		boolean ret = true;
		Calendar now = Calendar.getInstance();
		Calendar target = end;
		String remainString = toRemainTime(now, target, end_date);
		if (remainString == null) {
			tvTimeSale.setText(getString(R.string.text_detail_timesale_end));
			// Passing null as the usual price takes updatePrice's single-price path, showing
			// usualPrice in the usual-price view and hiding the marker.
			updatePrice(detailView, null, usualPrice);
			ret = false;
		} else {
			tvTimeSale.setText(remainString);
		}
		return ret;
	}

	private final void sharePage(final String title, final String url) {

		// Sends an intent without an attachment
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);

		// Create a message to show the user if no apps were found
		try {
			// The chooser lets the user pick any app that accepts plain text; if none can be
			// launched a toast reports it.
			startActivity(Intent.createChooser(intent,
					getString(R.string.text_detail_share)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.text_detail_share_error),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 現在時刻とターゲット時刻の差分を求めるメソッド
	 */
	private String toRemainTime(final Calendar now, final Calendar taeget,
			String end_date) {
		// 残時間をテキストで返却するメソッド
		String ret = null;

		// Returns null when the target is not after now, which timeSaleCount reads as the sale
		// having ended.
		if (now.before(taeget)) {
			final long MIN_IN_MILLS = 1000 * 60;
			final long HOUR_IN_MILLS = MIN_IN_MILLS * 60;
			final long DAY_IN_MILLS = HOUR_IN_MILLS * 24;

			// 差分を求める
			final long diffTime = taeget.getTimeInMillis()
					- now.getTimeInMillis();

			// Worked example: 2 h 5 min 30 s left gives tmpDay 0, tmpHour 2, tmpMin 5, so the text
			// is 2 hours then 5 minutes. 1 day 3 h left gives tmpDay 1, so the full end date is
			// shown instead. Seconds are dropped by the integer division.
			long remain = diffTime;

			// 日数
			final long tmpDay = remain / DAY_IN_MILLS;
			remain -= (tmpDay * DAY_IN_MILLS);

			// 時間
			final long tmpHour = remain / HOUR_IN_MILLS;
			remain -= (tmpHour * HOUR_IN_MILLS);

			// 分
			final long tmpMin = remain / MIN_IN_MILLS;

			// dispFlg starts false, so the hour test reduces to tmpHour > 0; once hours are shown,
			// minutes are also shown even when 0 (1 h 0 min 20 s reads as 1 hour 0 minutes).
			boolean dispFlg = false;
			final StringBuilder temp = new StringBuilder();

			if (tmpDay > 0) {
				ret = getString(R.string.text_detail_timesale_now, end_date);
			} else {
				if ((tmpHour > 0) || dispFlg) {
					temp.append(tmpHour
							+ getString(R.string.text_detail_timeout_hour));
					dispFlg = true;
				}
				if ((tmpMin > 0) || dispFlg) {
					temp.append(tmpMin
							+ getString(R.string.text_detail_timeout_min));
					dispFlg = true;
				}
				// Under one minute left, every unit is 0, so the text shows 1 minute rather than
				// 0.
				if (!dispFlg) {
					temp.append((1 + getString(R.string.text_detail_timeout_min)));
				}

				ret = getString(R.string.text_detail_timesale_remain,
						temp.toString());
			}
		}
		return ret;

	}

	/**
	 * Value key for skuStockMap: two keys are equal when x, y and the owning activity match, and
	 * hashCode mixes the same three, so keys built in updateStockView find cells stored in
	 * onSuccess.
	 */
	class XyKey {
		public XyKey(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int x;
		public int y;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + x;
			result = prime * result + y;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			XyKey other = (XyKey) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (x != other.x)
				return false;
			if (y != other.y)
				return false;
			return true;
		}

		private DetailActivity getOuterType() {
			return DetailActivity.this;
		}

	}

}
