/*
 * Shows one shopping category as a breadcrumb path, a tappable row for each subcategory and a
 * promotion area. onCreate reads the category from the launching Intent and fetches its data with
 * an ApiCallUtil4Activity task. If the category has no subcategories, it goes straight to the
 * listing screen and finishes. onStart loads the ad mapping resource and fetches promotions for
 * mapping entries that match this screen's top category and depth. It shows them as text rows or
 * as an image carousel, and calouselUrlMap links each carousel item to its click target. Tapping a
 * subcategory opens a deeper CategoryActivity until MAX_CATEGORY_DEPTH is reached, after which it
 * opens the listing.
 */
package com.lanretix.auoneshopping.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.AdMapping;
import com.lanretix.auoneshopping.entity.Category;
import com.lanretix.auoneshopping.entity.Category.CategoryPath;
import com.lanretix.auoneshopping.entity.Category.SubCategory;
import com.lanretix.auoneshopping.entity.Promotion;
import com.lanretix.auoneshopping.entity.Promotion.Promo;
import com.lanretix.auoneshopping.service.AdMappingService;
import com.lanretix.auoneshopping.service.ApiCallUtil4Activity;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.CategoryService;
import com.lanretix.auoneshopping.service.MaintenanceException;
import com.lanretix.auoneshopping.service.PromotionService;
import com.lanretix.auoneshopping.util.ResolutionUtil;
import com.lanretix.auoneshopping.widget.Carousel;
import com.lanretix.auoneshopping.widget.Carousel.CarouselItem;
import com.lanretix.auoneshopping.widget.Carousel.CarouselUrlItem;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryActivity extends BaseActivity {

	// parameters
	public final static String EXTRA_CATEGORY_ID = "category_category_id";
	public final static String EXTRA_CATEGORY_NAME = "category_category_name";
	/**
	 * Stays the same as the user goes deeper, so banners keep matching the branch's top category;
	 * a launch without it treats the current category as the top.
	 */
	public final static String EXTRA_TOP_CATEGORY_ID = "category_top_category_id";
	public final static String EXTRA_CATEGORY_PARENT_NAME = "category_parent_name";
	/**
	 * Read with MIN_CATEGORY_DEPTH as the default, so a top-level launch counts as depth 2.
	 */
	public final static String EXTRA_CATEGORY_DEPTH = "category_category_depth";

	private static int MIN_CATEGORY_DEPTH = 2;
	/**
	 * At this depth or deeper, a tap on a subcategory opens the listing instead of another
	 * CategoryActivity.
	 */
	private static int MAX_CATEGORY_DEPTH = 3;
	
	// parameter.
	int category_id;
	int category_depth;
	String category_name;
	/**
	 * -1 means the extra was absent; onCreate then replaces it with category_id.
	 */
	int top_category_id = -1;
	/**
	 * Stays null if reading the raw mapping throws IOException, in which case onStart shows no
	 * promotions.
	 */
	AdMapping adMap = null;

	Carousel carouselAd;
	TextView textTitle;
	Button buttonReturn;

	/**
	 * Both are recreated on each onStart; onSuccess fills them and onClickCarousel reads the map
	 * by item.
	 */
	ArrayList<CarouselItem> carouselItems;
	Map<CarouselItem, String> calouselUrlMap;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーをアクションバーに差し替え
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);

		// レイアウトのセットアップ
		setContentView(R.layout.activity_category);

		// アクションバーパーツのセットアップ
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.actionbar);

		ImageButton imageButton = (ImageButton) findViewById(R.id.button_reload);
		// The reload button from the shared action bar layout is hidden on this screen.
		imageButton.setVisibility(View.GONE);

		// 対象カテゴリー
		Intent intent = getIntent();
		// A missing id defaults to 0, and that id is requested from CategoryService as is.
		category_id = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);
		top_category_id = intent.getIntExtra(EXTRA_TOP_CATEGORY_ID, -1);
		if (top_category_id == -1) {
			top_category_id = category_id;
		}

		// カテゴリー名
		category_name = intent.getStringExtra(EXTRA_CATEGORY_NAME);

		textTitle = (TextView) findViewById(R.id.textView_title);
		textTitle.setText(category_name);

		LinearLayout search = (LinearLayout) findViewById(R.id.categoryListing);
		// Final copies let the anonymous listener capture the values read from the Intent.
		final int search_category_id = category_id;
		final String search_category_name = category_name;

		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openListing(search_category_id, search_category_name);
			}
		});
		
		// カテゴリーの深さ
		category_depth = intent.getIntExtra(EXTRA_CATEGORY_DEPTH,
				MIN_CATEGORY_DEPTH);

		// カテゴリー情報を取得します。
		ApiCallUtil4Activity<Category> task = new ApiCallUtil4Activity<Category>(
				this) {

			// Fetches the category for category_id; the returned Category is what onSuccess
			// renders.
			@Override
			protected Category proc() throws InterruptedException, IOException,
					MaintenanceException, ApiFaultException {
				CategoryService categoryService = new CategoryService(
						CategoryActivity.this.getResources());
				return categoryService.getCategory(category_id);
			}

			@Override
			protected void onSuccess(Category category) {

				// カテゴリ表示
				// カテゴリ名表示
				TextView tvPath = (TextView) findViewById(
						R.id.textViewPath);
				// Joins the path names with " > ", and topFlag skips the separator before the
				// first one; for the path A, B, C the result is "A > B > C".
				StringBuilder sb = new StringBuilder();
				boolean topFlag = true;
				for (CategoryPath path : category.category_path) {
					if (topFlag) {
						topFlag = false;
					} else {
						sb.append(" > ");
					}
					sb.append(path.categ_name);
				}
				tvPath.setText(sb.toString());

				// サブカテゴリ設定
				LinearLayout categoryField = (LinearLayout) findViewById(R.id.layout_category);

				// A leaf category has nothing to drill into, so the listing opens directly and
				// finish() removes this screen from the back stack.
				if (category.sub_categories == null
						|| category.sub_categories.size() < 1) {
					openListing(category_id, category_name);
					finish();
				} else {
					for (SubCategory subCategory : category.sub_categories) {
						View categoryView = getLayoutInflater().inflate(
								R.layout.top_category, null);
						// Only subcategories with a non-null icon get a row, and even then the
						// icon container is hidden and just the name is shown.
						if(subCategory.categ_icon != null){
							LinearLayout categoryImage = (LinearLayout) categoryView
									.findViewById(R.id.linearLayoutIcon);
							categoryImage.setVisibility(View.GONE);
							TextView categoryLabel = (TextView) categoryView
									.findViewById(R.id.textViewCategoryName);
							categoryLabel.setText(subCategory.categ_name);

							LinearLayout foreground = (LinearLayout) categoryView
									.findViewById(R.id.layoutForeground);

							// The tag carries the SubCategory to CategoryClickListener, which
							// reads its id and name.
							foreground.setTag(subCategory);
							foreground.setOnClickListener(new CategoryClickListener());
							categoryField.addView(categoryView);
						}
					}
				}
			}

			@Override
			protected void onFinally() {
				super.onFinally();
				// The progress dialog shown just before execute() is dismissed here.
				dismissProgressDialog();
			}

		};
		// タスクに追加する。
		showProgressDialog();
		task.execute();
		final LinearLayout promotionField = (LinearLayout) findViewById(
				R.id.layout_category_promotion);
		// Clears the promotion area; in text-banner mode, onStart's promotion task fills it again.
		promotionField.removeAllViews();
	}
	
	/**
	 * Passes the category id and name to ListingActivity under that screen's own extra keys.
	 */
	private void openListing(int search_category_id, String search_category_name) {
		Intent intent = new Intent(this, ListingActivity.class);
		intent.putExtra("listing_category",
				search_category_id);
		intent.putExtra("listing_category_name",
				search_category_name);
		startActivity(intent);
	}

	protected void close() {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so the mapping is reread and banners are fetched and reshuffled
		// each time the screen returns.
		AdMappingService service = new AdMappingService(getResources());
		try {
			adMap = service.getAdMapping(R.raw.ad_mapping);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (adMap != null) {
			final String DOMAIN = getString(R.string.domain);
			// Promo link_url values are relative and get appended to this prefix.
			final String BASE_URL_HTTP = "http://" + DOMAIN;
			final boolean isTextBanner;
			final int adSizeX;
			final int adSizeY;
			final int maxCount;
			final int showCount;
			if (adMap.category != null) {
				int[] banner_double = getResources().getIntArray(R.array.banner_double);
				int[] banner_text = getResources().getIntArray(R.array.banner_text);
				// The category's array sets the layout: banner_double shows 2 images at a time, up
				// to 6, at 130x55 dp; banner_text shows 2 text rows; any other category shows 1
				// image, up to 2, at 306x62 dp.
				if (have(banner_double, category_id)) {
					isTextBanner = false;
					showCount = 2;
					maxCount = showCount*3;
					adSizeX = 130;
					adSizeY = 55;
				} else if (have(banner_text, category_id)) {
					isTextBanner = true;
					showCount = 2;
					maxCount = showCount*3;
					adSizeX = 0;
					adSizeY = 0;
				} else {
					isTextBanner = false;
					showCount = 1;
					maxCount = 2;
					adSizeX = 306;
					adSizeY = 62;
				}
				carouselItems = new ArrayList<CarouselItem>();
				calouselUrlMap = new HashMap<CarouselItem, String>();
				ApiCallUtil4Activity<List<Promo>> adTask = new ApiCallUtil4Activity<List<Promo>>(this) {
					@Override
					protected List<Promo> proc() throws InterruptedException, IOException, MaintenanceException,
							ApiFaultException {
						List<Promo> promotions = new ArrayList<Promo>();
						// Only entries whose top_category_id and layer both match this screen
						// contribute promotions.
						for (AdMapping.Category category : adMap.category) {
							if (category.top_category_id == top_category_id
									&& category.layer == category_depth) {
								PromotionService promoService =
										new PromotionService(CategoryActivity.this.getResources());
								Promotion banner;
								// A failed fetch skips just that entry. A null result stops the
								// whole scan and returns what was gathered so far.
								try {
									banner = promoService.getPromotion(category.master_id);
								} catch (InterruptedException | MaintenanceException | ApiFaultException | IOException e) {
									continue;
								}
								if (banner == null) {
									break;
								} else {
									for (Promo item : banner.promos) {
										promotions.add(item);
									}
								}
							}
						}
						return promotions;
					}

					@Override
					protected void onSuccess(List<Promo> promotions) {
						boolean viewAdCarousel = false;
						// Shuffling before the count limits picks a different subset of promotions
						// on each start.
						Collections.shuffle(promotions);
						if (isTextBanner) {
							final LinearLayout promotionField = (LinearLayout) findViewById(
									R.id.layout_category_promotion);
							promotionField.removeAllViews();
							int count = 0;
							for (final Promo promo : promotions) {
								// Promos with empty text1 are skipped and not counted, so up to
								// showCount rows are shown.
								if (!isEnpty(promo.text1)) {
									View textPromotion =
											getLayoutInflater().inflate(R.layout.category_promotion, null);
									TextView tvPromo = (TextView) textPromotion.findViewById(R.id.textViewPromotion);
									tvPromo.setText(promo.text1);
									LinearLayout foreground = (LinearLayout) textPromotion
											.findViewById(R.id.layoutForeground);
									foreground.setTag(promo);
									foreground.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Promotion.Promo promo = (Promotion.Promo) v.getTag();
											// A promo without link_url gives a row that does
											// nothing when tapped.
											if (promo.link_url != null) {
												Intent intent = new Intent(CategoryActivity.this, MainActivity.class);
												// Campaign links open inside MainActivity, which
												// receives the full URL through CAMPAIGN_URL.
												intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_CAMPAIGN);
												intent.putExtra(CAMPAIGN_URL, BASE_URL_HTTP + promo.link_url);
												startActivity(intent);
											}
										}
									});
									promotionField.addView(textPromotion);
									count++;
									if (count >= showCount) {
										break;
									}
								}
							}
						} else {
							int count = 0;
							for (final Promo item : promotions) {
								// Only promos with an image URL become carousel items; a malformed
								// URL is skipped silently and not counted.
								if (!isEnpty(item.image_url)) {
									try {
										CarouselItem carouselItem = new CarouselUrlItem(new URL(item.image_url)) {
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
												onClickCarousel(this);
											}
										};
										// The item itself is the map key, so onClickCarousel can
										// find the link from the item passed back on click.
										calouselUrlMap.put(carouselItem, BASE_URL_HTTP + item.link_url);
										carouselItems.add(carouselItem);
										viewAdCarousel = true;
										count++;
										if (count >= maxCount) {
											break;
										}
									} catch (MalformedURLException e) {
									}
								}
							}
						}
						// The text branch never sets viewAdCarousel, so in text mode, or when no
						// image qualified, the carousel view is hidden.
						if (viewAdCarousel) {
							carouselAd = (Carousel) findViewById(R.id.carousel_ad);
							carouselAd.setDefaultLoadingImage(getResources().getDrawable(
									R.drawable.image_cache_loading));
							carouselAd.setDefaultFailedImage(getResources().getDrawable(
									R.drawable.image_cache_no_image));
							// showCount items are visible at a time, and the dp sizes are
							// converted to pixels for this device.
							carouselAd.initUrlChildren(carouselItems, showCount,
									ResolutionUtil.dipToPx(adSizeX, CategoryActivity.this),
									ResolutionUtil.dipToPx(adSizeY, CategoryActivity.this));
						} else {
							Carousel carousel = (Carousel) findViewById(R.id.carousel_ad);
							carousel.setVisibility(View.GONE);
						}
					}

					// Cancellation and failures leave the promotion area as it is, with no message
					// to the user.
					@Override
					protected void onCancel() {
					}

					@Override
					protected void onApiFault(ApiFaultException e) {
					}

					@Override
					protected void onMaintenanceException(MaintenanceException e) {
					}

					@Override
					protected void onIOException(IOException e) {
					}
				};
				adTask.execute();
			}
		}
	}

	// カルーセルを一時停止する
	@Override
	protected void onPause() {
		super.onPause();
		// carouselAd is assigned only after the carousel is built, so pause and resume do nothing
		// before then.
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

	/**
	 * The URL comes from calouselUrlMap, which is filled when the carousel items are created.
	 */
	protected void onClickCarousel(CarouselItem item) {
		Intent intent = new Intent(CategoryActivity.this, MainActivity.class);
		intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_CAMPAIGN);
		intent.putExtra(CAMPAIGN_URL, calouselUrlMap.get(item));
		startActivity(intent);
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

	/**
	 * Linear search; an empty array returns false.
	 */
	boolean have(int[] array, int item) {
		for (int compare : array) {
			if (compare == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Treats both null and "" as empty.
	 */
	boolean isEnpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Reads the SubCategory stored in the clicked view's tag by onSuccess.
     */
    private class CategoryClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			SubCategory categoryInfo = (SubCategory) view.getTag();

			// Category IDを指定してExtraに詰める。
			if (category_depth >= MAX_CATEGORY_DEPTH) {
				openListing(categoryInfo.categ_id, categoryInfo.categ_name);
			} else {
				Intent intent = new Intent(CategoryActivity.this,
						CategoryActivity.class);
				intent.putExtra(CategoryActivity.EXTRA_CATEGORY_ID,
						categoryInfo.categ_id);
				intent.putExtra(CategoryActivity.EXTRA_CATEGORY_NAME,
						categoryInfo.categ_name);
				intent.putExtra(CategoryActivity.EXTRA_CATEGORY_DEPTH,
						category_depth + 1);
				intent.putExtra(CategoryActivity.EXTRA_TOP_CATEGORY_ID,
						top_category_id);
				intent.putExtra(CategoryActivity.EXTRA_CATEGORY_PARENT_NAME,
						category_name);
				startActivity(intent);
			}
		}
	}

}
