/*
 * Shows items as a horizontally paged image strip inside a HorizontalScrollView, with a row of
 * page dots below it when there are two or more pages. initUrlChildren builds the pages, and
 * movePage animates the scroll to a page through a Scroller and a frame Runnable that reposts
 * itself, then lights that page's dot. Touches on the strip go first to a GestureDetector: a long
 * enough fling turns one page, a single tap calls onClick of the item whose view recorded the
 * DOWN, and anything else is left to the scroll view. A Handler tick snaps a free scroll to the
 * nearest page once touches stop, and pause and resume stop and restart that tick.
 */
package com.lanretix.auoneshopping.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.util.BitmapDownloader;
import com.lanretix.auoneshopping.util.ResolutionUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Carousel extends LinearLayout implements View.OnTouchListener {

	/**
	 * One carousel entry. getItemType decides which of the URL, bitmap or resource getters
	 * initUrlChildren reads, and a null from that getter gives a failed-image placeholder with no
	 * tap handling.
	 */
	public interface CarouselItem {
		enum ItemType{
			TYPE_URL,
			TYPE_BITMAP,
			TYPE_RESOURCE,
		};

		ItemType getItemType();
		URL getItemUrl();
		Bitmap getItemBitmap();
		Integer getItemResource();

		Drawable getLoadingImage();
		Drawable getFailedImage();

		void onClick();
	}

	/**
	 * Resource-backed base; subclasses still supply the loading and failed images and onClick.
	 */
	static public abstract class CarouselResourceItem implements CarouselItem {
		Integer resourceId;

		public CarouselResourceItem(Integer resourceId) {
			this.resourceId = resourceId;
		}
		@Override
		public ItemType getItemType() {
			return CarouselItem.ItemType.TYPE_RESOURCE;
		}
		@Override
		public URL getItemUrl() {
			return null;
		}
		@Override
		public Bitmap getItemBitmap() {
			return null;
		}
		@Override
		public Integer getItemResource() {
			return resourceId;
		}
	}

	/**
	 * Bitmap-backed base; only getItemBitmap returns a value.
	 */
	static public abstract class CarouselBitmapItem implements CarouselItem {
		Bitmap bitmap;

		public CarouselBitmapItem(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		@Override
		public ItemType getItemType() {
			return CarouselItem.ItemType.TYPE_BITMAP;
		}
		@Override
		public URL getItemUrl() {
			return null;
		}
		@Override
		public Bitmap getItemBitmap() {
			return bitmap;
		}
		@Override
		public Integer getItemResource() {
			return null;
		}
	}

	/**
	 * URL-backed base; initUrlChildren fetches its image through BitmapDownloader into a
	 * LazyLoadImageView.
	 */
	static public abstract class CarouselUrlItem implements CarouselItem {
		URL url;
		public CarouselUrlItem(URL url) {
			this.url = url;
		}
		/**
		 * Deprecated.
		 * @param url
		 * @throws MalformedURLException
		 */
		@Deprecated
		public CarouselUrlItem(String url) throws MalformedURLException {
			this.url = new URL(url);
		}
		@Override
		public ItemType getItemType() {
			return CarouselItem.ItemType.TYPE_URL;
		}
		@Override
		public URL getItemUrl() {
			return url;
		}
		@Override
		public Bitmap getItemBitmap() {
			return null;
		}
		@Override
		public Integer getItemResource() {
			return null;
		}
	}


	public Carousel(Context context) {
		super(context);
		initialize(context);
	}

	public Carousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Builds the fixed view tree: this vertical layout holds imageScroll, which holds the
	 * horizontal imageField of pages, then pageField for the dots. The pages themselves are added
	 * later by initUrlChildren.
	 */
	private void initialize(Context context) {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		indicatorOnImage = getResources().getDrawable(R.drawable.xcs_indicator_dot_selected);
		indicatorOffImage = getResources().getDrawable(R.drawable.xcs_indicator_dot_normal);

		gDetector = new GestureDetector(context, new GestureListener());

		imageScroll = new HorizontalScrollView(getContext());
		imageScroll.setHorizontalScrollBarEnabled(false);
		imageScroll.setFadingEdgeLength(0);
		/* 画像部分のタッチイベント処理 */
		imageScroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// キャンセル時は一度UPイベントとしてジェスチャ検出に渡す
				boolean detected = false;
				MotionEvent e = event;
				if(event.getAction() != MotionEvent.ACTION_CANCEL) {
					detected = gDetector.onTouchEvent(event);
					if(event.getAction() == MotionEvent.ACTION_UP) {
						touchedItem = null; // タップ対象はそのジェスチャ限り
					}
				} else {
					touchedItem = null; // タップ通知のみキャンセルする

					// When false is returned, the same event object goes on to the scroll view, so
					// its CANCEL action is put back after the detector has seen it as UP.
					e.setAction(MotionEvent.ACTION_UP);
					detected = gDetector.onTouchEvent(e);
					e.setAction(MotionEvent.ACTION_CANCEL);
				}

				// フリックとして処理されなかった場合はスクロールに任せる
				if (!detected) {

					// A finger scroll stops any running page animation, so its frames don't move
					// the view against the finger.
					if(scroller != null && !scroller.isFinished()) {
						scroller.abortAnimation();
						imageScroll.removeCallbacks(action);
					}

					synchronized (touchSyncObject) {
						// Tells the Handler tick that a free scroll happened, so it can snap to a
						// page once touches stop.
						touched = true;
					}
					return false;
				} else {
					return true;
				}

			}
		});

		imageField = new LinearLayout(context);
		imageField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imageField.setOrientation(LinearLayout.HORIZONTAL);
		imageScroll.addView(imageField);

		addView(imageScroll);

		pageField = new LinearLayout(context);
		pageField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		pageField.setOrientation(LinearLayout.HORIZONTAL);
		pageField.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(pageField);

		scroller = new Scroller(getContext(), new DecelerateInterpolator());

		// One animation frame. It reposts itself for the next frame until the scroller finishes.
		action = new Runnable() {
			@Override
			public void run() {
				// computeScrollOffset advances the Scroller to the current time before the
				// position is read.
				scroller.computeScrollOffset();
				imageScroll.scrollTo(scroller.getCurrX(), 0);
				if (!scroller.isFinished()) {
					imageScroll.postOnAnimation(this);
				}
			}
		};

		// handler has no field initializer and initialize runs only from the constructors, so this
		// branch always runs and starts one tick loop per instance.
		if(handler == null) {
			handler = new Handler() {
				boolean beforeTouch = false;
				@Override
				public void handleMessage(Message msg) {
					// Two-tick rule: a tick that finds the scroller idle copies touched into
					// beforeTouch and clears it, and the next tick snaps to a page if no touch
					// came in between. With RESET_TIME_MILLS at 275, the snap comes about 275 to
					// 550 ms after the last touch. msg.what is not checked, so the reposted blank
					// messages run the same logic.
					if(beforeTouch && !touched) {
						// スクロールが終わっていたら位置を戻す
						// 終わっていなければ戻さない
						if(scroller.isFinished()) {
							resetPosition();
						}
						beforeTouch = false;
					} else {
						if (scroller.isFinished()) {
							beforeTouch = touched;
							synchronized (touchSyncObject) {
								touched = false;
							}
						}
					}
					// Reposts only while isShown is set; after pause, the tick already queued runs
					// once more and then stops.
					if (isShown) {
						handler.sendMessageDelayed(this.obtainMessage(), RESET_TIME_MILLS);
					}
				}
			};
			startReflesher();
		}
	}

	/**
	 * isShown is set before queuing so that the first tick reposts itself.
	 */
	private void startReflesher() {
		Message msg = new Message();
		msg.what = RESET_MESSAGE_CODE;
		isShown = true;
		handler.sendMessageDelayed(msg, RESET_TIME_MILLS);
	}

	private void stopRelresher() {
		isShown = false;
	}

	private void movePage(int index) {
		// Out-of-range indexes are ignored, including -1 from nextPage on the first page and an
		// index past the last page from resetPosition.
		if (-1 < index && numberOfPages > index) {
			// Any running frame chain is removed before startScroll, so only one Runnable drives
			// the Scroller.
			imageScroll.removeCallbacks(action);
			int startPosition = imageScroll.getScrollX();
			int endPosition = index * pageWidth;
			// Example: with pageWidth 324, scrollX 400 and index 2, the view scrolls by 248 to 648
			// over 500 ms.
			scroller.startScroll(startPosition, 0, endPosition - startPosition, 0, 500);
			imageScroll.post(action);

			// Dots and currentPage are kept only with two or more pages, because initUrlChildren
			// creates no dots for a single page.
			if (1 < numberOfPages) {
				for (int i = 0; i < numberOfPages; i++) {
					pageMarker.set(i, false);
					pageMarkerViews.get(i).setImageDrawable(getIndicator(false));
				}
				pageMarker.set(index, true);
				pageMarkerViews.get(index).setImageDrawable(getIndicator(true));
				currentPage = index;
			}
		}
	}

	private void resetPosition() {
		// Rounds to the nearest page. With pageWidth 300, scrollX 420 leaves 120, which is under
		// half, so page 1; scrollX 480 leaves 180, so page 2, which movePage ignores if there is
		// no page 2. pageWidth stays 0 until initUrlChildren, and the guard avoids dividing by it.
		int current = imageScroll.getScrollX();
		if(0 != pageWidth) {
			if(current % pageWidth < (pageWidth / 2)) {
				int target = current / pageWidth;
				movePage(target);
			} else {
				int target = current / pageWidth +1;
				movePage(target);
			}
		}
	}

	private void nextPage(boolean next) {
		// Steps from currentPage, and movePage's range check stops it at either end.
		if (next) {
			int target = currentPage + 1;
			movePage(target);
		} else {
			int target = currentPage - 1;
			movePage(target);
		}
	}

	/**
	 * アイテムのリストと1ページあたりのアイテム数，最大のアイテムの幅・高さを指定し内容を設定する．
	 * @param itemList
	 * @param itemsPerPage
	 * @param width
	 * @param height
	 */
	public void initUrlChildren(List<CarouselItem> itemList, int itemsPerPage, int width, int height) {
		int margin = ResolutionUtil.dipToPx(2, getContext());

		// Each page holds itemsPerPage slots of the item width plus a 2 dp margin on each side.
		// Example: a 4 px margin, width 100 and 3 per page give 324, and the strip is made exactly
		// that wide so one page shows at a time.
		pageWidth = (margin * 2 + width) * itemsPerPage;

		imageScroll.setLayoutParams(new LinearLayout.LayoutParams(pageWidth, LayoutParams.WRAP_CONTENT));
		// The fling threshold is a distance, not a speed: one tenth of pageWidth, 32 px in that
		// example.
		swipeVelocity = pageWidth / SWIPE_VELOCITY_PER_PAGE;

		// Clears earlier pages and dots, so the method can be called again with a new list.
		imageField.removeAllViews();
		pageField.removeAllViews();

		// ページの数
		numberOfPages = itemList.size() / itemsPerPage;

		// Ceiling division: 7 items at 3 per page give 2 plus 1 for the remainder, so 3 pages. An
		// empty list gives 0 pages and no views, and itemsPerPage must not be 0 because it divides
		// here.
		if (0 != (itemList.size() % itemsPerPage)) {
			numberOfPages++;
		}

		// Rebuilt on each call. itemMap holds only views that got a touch listener, so a tap on a
		// placeholder resolves to no item.
		itemMap = new HashMap<View, CarouselItem>();
		imagePageFields = new ArrayList<LinearLayout>();
		pageMarker = new ArrayList<Boolean>();
		pageMarkerViews = new ArrayList<ImageView>();

		int index = 0;

		for (int pageNum = 0; pageNum < numberOfPages; pageNum++) {
			LinearLayout field = new LinearLayout(getContext());
			field.setLayoutParams(new LinearLayout.LayoutParams(pageWidth, LayoutParams.WRAP_CONTENT));

			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(width, height);
			lparam.setMargins(margin, 0, margin, 0);

			// index advances even for skipped slots, so item n always falls on page n / itemsPerPage.
			// A null item adds no view, and the later views on that page shift left.
			for (int pieceNum = 0; pieceNum < itemsPerPage; pieceNum++, index++) {
				// The last page can run past the end of the list, and those slots stay empty.
				if(itemList.size() <= index) {
					continue;
				}
				CarouselItem aCarouselItem = itemList.get(index);
				if (null == aCarouselItem) {
					continue;
				}
				switch(aCarouselItem.getItemType()) {
				case TYPE_URL:{
					if(null != aCarouselItem.getItemUrl()) {
						// URLを設定するのであれば，ダウンロードする．
						LazyLoadImageView lliv = new LazyLoadImageView(getContext(), getLoadingImage(aCarouselItem), getFailedImage(aCarouselItem));
						// This overrides the failed image passed to the constructor: true uses the
						// bundled no-image drawable, and false sets null, so a failed download
						// shows LazyLoadImageView's transparent image.
						if(flgUseNoImage){
							lliv.setFailedImage(getResources().getDrawable(R.drawable.image_cache_no_image)) ;
						}else{
							lliv.setFailedImage(null) ;
						}
						// lliv is passed as the listener for this download.
						BitmapDownloader.getInstance(getResources()).orderDownloadBitmap(aCarouselItem.getItemUrl(), lliv, BitmapDownloader.PRIORITY.NORMAL);
						lliv.setLayoutParams(lparam);
						lliv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						// NOTICE タップを実際に反応させるのはlliv
						lliv.setOnTouchListener(this);
						itemMap.put(lliv, aCarouselItem);
						field.addView(lliv);
					} else {
						// URLを指定されていなければ，はじめから読み込み失敗状態のImageViewを表示する
						ImageView imageView = new ImageView(getContext());
						imageView.setLayoutParams(lparam);
						// Placeholders use CENTER rather than FIT_CENTER, so the failed image
						// keeps its own size.
						imageView.setScaleType(ImageView.ScaleType.CENTER);
						imageView.setImageDrawable(getFailedImage(aCarouselItem));
						field.addView(imageView);
					}
					break;
				}
				case TYPE_BITMAP:{
					if(null != aCarouselItem.getItemBitmap()) {
						ImageView imageView = new ImageView(getContext());
						imageView.setImageBitmap(aCarouselItem.getItemBitmap());
						imageView.setLayoutParams(lparam);
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageView.setOnTouchListener(this);
						itemMap.put(imageView, aCarouselItem);
						field.addView(imageView);
					} else {
						// ビットマップを指定されていなければ，はじめから読み込み失敗状態のImageViewを表示する
						ImageView imageView = new ImageView(getContext());
						imageView.setLayoutParams(lparam);
						imageView.setScaleType(ImageView.ScaleType.CENTER);
						imageView.setImageDrawable(getFailedImage(aCarouselItem));
						field.addView(imageView);
					}
					break;
				}
				case TYPE_RESOURCE:{
					if(null != aCarouselItem.getItemResource()) {
						ImageView imageView = new ImageView(getContext());
						imageView.setImageResource(aCarouselItem.getItemResource());
						imageView.setLayoutParams(lparam);
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageView.setOnTouchListener(this);
						itemMap.put(imageView, aCarouselItem);
						field.addView(imageView);
					} else {
						// リソースを指定されていなければ，はじめから読み込み失敗状態のImageViewを表示する
						ImageView imageView = new ImageView(getContext());
						imageView.setLayoutParams(lparam);
						imageView.setScaleType(ImageView.ScaleType.CENTER);
						imageView.setImageDrawable(getFailedImage(aCarouselItem));
						field.addView(imageView);
					}
					break;
				}
				default: {
					break;
				}
				}
			}
			imagePageFields.add(field);
			imageField.addView(field);

			// Dots are created only with two or more pages, one per page, so pageMarker and
			// pageMarkerViews stay index-aligned with the pages.
			if (1 < numberOfPages) {
				pageMarker.add(false);
				ImageView imageView = new ImageView(getContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int dotMargin = ResolutionUtil.dipToPx(3, getContext());
				params.setMargins(dotMargin, dotMargin, dotMargin, 0);
				imageView.setLayoutParams(params);
				imageView.setImageDrawable(getIndicator(false));
				pageMarkerViews.add(imageView);
				pageField.addView(imageView);
			}
		}

		// currentPage keeps its value from any earlier call, and movePage acts only if that value
		// is still a valid page index; when it acts, it scrolls there and lights that dot.
		if (1 < numberOfPages) {
			movePage(currentPage);
		}
	}

	/**
	 * 定期的なページ位置補正の処理を一時的に止めます．
	 */
	public void pause() {
		stopRelresher();
	}

	/**
	 * 中断されていたページ位置補正の処理を再開します．
	 *
	 * pauseで停止が行われていない場合は，処理が重複して起動します．
	 */
	public void resume() {
		resetPosition();
		startReflesher();
	}

	private Drawable getLoadingImage(CarouselItem item) {
		// Tries the item's own drawable, then the default, and otherwise returns null, in which
		// case LazyLoadImageView shows nothing until the download returns.
		Drawable image = null;
		if (null != item.getLoadingImage()) {
			image = item.getLoadingImage();
		} else if (null != defaultLoadingImage) {
			image = defaultLoadingImage;
		}
		return image;
	}
	public void setDefaultLoadingImage(Drawable defaultLoadingImage) {
		this.defaultLoadingImage = defaultLoadingImage;
	}

	private Drawable getFailedImage(CarouselItem item) {
		// Never returns null: after the item's own drawable and the default, it falls back to the
		// platform ic_delete icon.
		Drawable image = null;
		if (null != item.getFailedImage()) {
			image = item.getFailedImage();
		} else if (null != defaultFailedImage) {
			image = defaultFailedImage;
		}
		else {
			image = getResources().getDrawable(android.R.drawable.ic_delete);
		}
		return image;
	}
	public void setDefaultFailedImage(Drawable defaltMissimg) {
		this.defaultFailedImage = defaltMissimg;
	}

	private Drawable getIndicator(boolean on) {
		return on ?	indicatorOnImage : indicatorOffImage;
	}
	public void setIndicator(Drawable indicatorOn, Drawable indicatorOff) {
		// A null argument keeps the current drawable. Dots already on screen keep their images
		// until the next movePage redraws them.
		if(null != indicatorOn) {
			indicatorOnImage = indicatorOn;
		}
		if(null != indicatorOff) {
			indicatorOffImage = indicatorOff;
		}
	}

	/**
	 * Returns true only when a DOWN on an item view recorded a target. A cancel clears it, so no
	 * click fires, and so does the end of each gesture, so a later tap off the items fires none.
	 */
	private boolean onClickDispach() {
		boolean ret = false;
		if (null != touchedItem) {
			touchedItem.onClick();
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Set only on item views that have an item. The request passes up through every ancestor
		// ViewGroup, so none of them intercepts the rest of this gesture; returning false leaves
		// the event to the scroll view's listener and its gesture detector.
		v.getParent().requestDisallowInterceptTouchEvent(true);

		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Tapを処理するためにタッチされたImageViewを保持しておく
			touchedItem = itemMap.get(v);
		}
		return false;
	}

	public void useNoImage(boolean useNoImage){
		flgUseNoImage = useNoImage;
	}

	/**
	 * Set on DOWN by onTouch and cleared at each gesture end or cancel; a tap fires onClick only
	 * while it is set.
	 */
	private CarouselItem touchedItem = null;

	/**
	 * Written by the scroll listener and read and cleared by the Handler tick.
	 */
	private boolean touched = false;
	/**
	 * Static, so every Carousel instance locks the same object.
	 */
	private static Object touchSyncObject = new Object();

	private boolean flgUseNoImage = false;

	private List<LinearLayout> imagePageFields;
	/**
	 * Indexed by page, and filled only when there are two or more pages.
	 */
	private List<Boolean> pageMarker;
	private List<ImageView> pageMarkerViews;
	private Map<View, CarouselItem> itemMap;

	private LinearLayout pageField;
	private LinearLayout imageField;
	private HorizontalScrollView imageScroll;

	private Drawable defaultLoadingImage;
	private Drawable defaultFailedImage;

	private Drawable indicatorOnImage;
	private Drawable indicatorOffImage;

	private Scroller scroller;

	private int currentPage;
	private int numberOfPages;

	/**
	 * Minimum horizontal fling distance in pixels, pageWidth / SWIPE_VELOCITY_PER_PAGE.
	 */
	private int swipeVelocity;

	/**
	 * Width of one page and of the visible strip, in pixels; 0 until initUrlChildren runs.
	 */
	private int pageWidth;

	private GestureDetector gDetector;

	private Runnable action;

	private final int RESET_MESSAGE_CODE = 1026;

	private Handler handler;

	/**
	 * Whether the Handler tick reposts itself.
	 */
	private boolean isShown;

	private static int SWIPE_VELOCITY_PER_PAGE = 10;
	/**
	 * Interval between ticks, in milliseconds.
	 */
	private static int RESET_TIME_MILLS = 275;

	/**
	 * フリック・タップイベントを処理するためのリスナ．
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Fires onClick only when an item was recorded on DOWN, and returning true makes the
			// scroll listener consume that UP.
			return onClickDispach();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean detected = false;
			// dx is the finger travel from the first event to the last, and it must reach
			// swipeVelocity. Positive velocityX (finger moving right) goes back a page unless
			// scrollX is already 0; negative goes forward unless scrollX has reached the last
			// page's start, pageWidth * (numberOfPages - 1). A false return leaves the event to
			// the scroll view.
			int dx = (int) (e2.getX() - e1.getX());
			if (Math.abs(dx) >= swipeVelocity) {
				int current = imageScroll.getScrollX();
				if (0 < velocityX) {
					if (0 < current) {
						nextPage(false);
						detected  = true;
					}
				} else if (0 > velocityX) {
					if (current < pageWidth * (numberOfPages - 1)) {
						nextPage(true);
						detected  = true;
					}
				}
			}

			return detected;
		}
	}
}
