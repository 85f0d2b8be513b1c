/*
 * Shows an image named by a URL string, looking it up in three tiers: a shared
 * TemporaryCacheManager of Bitmaps, then an optional StorageCacheStrategy holding raw bytes, then
 * a network download on an AsyncTask. setImageURI records the URL in mFilename and tries the
 * temporary tier. Unless the view is lazy it goes on to storage and network; a lazy view waits for
 * notify from its container. When caching is on, downloaded bytes are written to storage and
 * decoded Bitmaps to the temporary tier. The listener hears onLoaded after each image or no-image
 * result, and options come from setters or from XML attributes in the app's own namespace.
 */
package jp.co.belvirio.android.util.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import jp.co.belvirio.android.util.view.StorageCacheStrategy;
import jp.co.belvirio.android.util.view.TemporaryCacheManager;

public class CacheableImageView extends ImageView {

	private static final String LOG = "CacheableImageView";

	/**
	 * Passed to notify: only ROAD_LEVEL_STORAGE lets a temporary-cache miss go on to storage and
	 * network; any other value just shows the loading drawable.
	 */
	public static final int ROAD_LEVEL_TEMPORARY = 0x01;
	public static final int ROAD_LEVEL_STORAGE = 0x02;

	/**
	 * Turns raw bytes from storage or the network into a Bitmap; the constructor installs a
	 * BitmapFactory decoder that setBitmapBuilder can replace.
	 */
	public interface BitmapBuilder {
		Bitmap build(byte[] imageByteData);
	}

	public interface OnCacheableImageViewListener {
		/**
		 * 画像を読み込み終わったタイミングで呼ばれます。
		 * @param v
		 */
		void onLoaded(View v);
	}

	/**
	 * Webフォルダからのロード処理
	 */
	private class LoadTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Progress code published from the background thread so the decoded image is applied on
		 * the UI thread in onProgressUpdate.
		 */
		private static final int PROGRESS_BITMAP = 0x01;

		private ImageView mImageView;
		private Bitmap mBitmap;
		/** The URL the view showed when this task was made */
		private String mUrl;

		public LoadTask(ImageView imageView) {
			mImageView = imageView;
			mBitmap = null;
			mUrl = mFilename;
		}

		@Override
		protected void onPreExecute() {
			// ロード中画像を設定する。
			mImageView.setImageDrawable(mLoadingResource);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Only the first argument is used; it is the view's mFilename at execute time.
			String fileName = params[0];
			Log.d(LOG, "netにある画像をロードします。" + fileName);
			byte[] byteData = getInternetResource(fileName);

			// バイトデータが取得できたらビットマップに変換する。（OnMemory上には乗せたい）
			if (byteData != null) {
				// Bytes are stored before decoding, so data that fails to decode is still kept in
				// storage.
				if (mStorageCacheStrategy != null && mIsCacheable) {
					mStorageCacheStrategy.saveCache(fileName, byteData);
				}
				// No progress is published when the download returns no bytes, so the view keeps
				// the loading drawable and the listener is not called.
				mBitmap = mBitmapBuilder.build(byteData);
				publishProgress(PROGRESS_BITMAP);
			}

			// Runs on the background thread, and also runs when download or decoding failed,
			// passing a null Bitmap.
			saveTemporary(fileName, mBitmap);
			return mBitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int value = values[0];
			switch (value) {
			case PROGRESS_BITMAP:
				// The view was given another URL since: this picture is no longer its own.
				if (!mUrl.equals(mFilename)) {
					break;
				}
				// A null Bitmap here means the bytes did not decode, so the no-image drawable is
				// shown; the listener is told in both cases.
				if (mBitmap != null) {
					mImageView.setImageBitmap(mBitmap);
					if (mOnCacheableImageViewListener != null) {
						mOnCacheableImageViewListener.onLoaded(mImageView);
					}
				} else {
					mImageView.setImageDrawable(mNoImageResource);
					if (mOnCacheableImageViewListener != null) {
						mOnCacheableImageViewListener.onLoaded(mImageView);
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
		}

		/**
		 * Reads the whole response into memory in 256-byte chunks; returns null for a malformed
		 * URL, an I/O error or a null stream.
		 */
		private byte[] getInternetResource(String url) {
			byte[] result = null;

			try {
				URL resourceUrl = new URL(url);
				InputStream is = (InputStream)resourceUrl.getContent();
				if (is != null) {
					byte[] buf = new byte[256];
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					while (true) {
						final int n = is.read(buf, 0, buf.length);
						if (n == -1) {
							break;
						}
						out.write(buf, 0, n);
					}
					return out.toByteArray();
				}
			} catch(MalformedURLException e) {
				Log.e(LOG, "MalformedURLException: " + url);
			} catch(IOException e) {
				Log.e(LOG, "IOException: " + url);
			}

			return result;
		}
	}

	/** ファイル名 */
	private String mFilename;

	/** 外部ストレージキャッシュ */
	private StorageCacheStrategy mStorageCacheStrategy;

	/** 制動ロード（指示待ち） */
	private boolean mIsLazy;

	/** キャッシュ可否 */
	private boolean mIsCacheable;

	/** ロード失敗時に再取得リトライするかどうか */
	private boolean mIsNoImageReGet;

	/** ロード中に表示するイメージ */
	private Drawable mLoadingResource;

	/** ロード失敗時に表示するイメージ */
	private Drawable mNoImageResource;

	/** 画像データ -> Bitmapビルダー */
	private BitmapBuilder mBitmapBuilder;

	/** ロードリスナ */
	private OnCacheableImageViewListener mOnCacheableImageViewListener;

	/**
	 * Given to TemporaryCacheManager.get to rebuild an entry from storage bytes. It reads under
	 * the view's current mFilename rather than the key argument, and returns null without a
	 * strategy or stored bytes.
	 */
	private TemporaryCacheManager.ValueBuilder<Bitmap> mValueBuilder = new TemporaryCacheManager.ValueBuilder<Bitmap>() {
		@Override
		public Bitmap rebuild(String key) {

			Log.d(LOG, "GC対象に名ちゃったかもなので再ロード" + mFilename);

			// 外部ストレージから取得
			Bitmap bitmap = null;
			if (mStorageCacheStrategy != null) {
				byte[] byteData = mStorageCacheStrategy.getCache(mFilename);
				if (byteData != null) {
					bitmap = mBitmapBuilder.build(byteData);
				}
			}
			return bitmap;
		}
	};

	/**
	 * 外部ストレージのキャッシュ戦略の指定
	 * @param strategy キャッシュ戦略
	 */
	public void setStorageCacheStrategy(StorageCacheStrategy strategy) {
		mStorageCacheStrategy = strategy;
	}

	/**
	 * 遅延読み込み可否をセットします。
	 * true : trueの間は手動で読み込み指示が来るまで画像を読み込みません。
	 * false : Viewが作成されると自動的に画像読み込みを開始します。
     * @param lazy 遅延読み込みの場合は true
	 */
	public void setLazy(boolean lazy) {
		mIsLazy = lazy;
	}

	/**
	 * 遅延読み込み可否を取得します。
	 * true : trueの間は手動で読み込み指示が来るまで画像を読み込みません。
	 * false : Viewが作成されると自動的に画像読み込みを開始します。
	 * @return 遅延読み込みの場合は true
	 */
	public final boolean isLazy() {
		return mIsLazy;
	}

	/**
	 * キャッシュ可否をセットします。
	 * @param cacheable キャッシュ可の場合は true
	 */
	public void setCacheable(boolean cacheable) {
		mIsCacheable = cacheable;
	}

	/**
	 * キャッシュ可否を取得します。
	 * @return キャッシュ可の場合は true
	 */
	public final boolean isCacheable() {
		return mIsCacheable;
	}

	/**
	 * 連続してリトライを行うかをセットします。
	 * @param noImageReGet リトライを行うの場合は true
	 */
	public void setNoImageReGet(boolean noImageReGet) {
		mIsNoImageReGet = noImageReGet;
	}

	/**
	 * 連続してリトライを行うかを取得します。
	 * @return リトライを行う場合は true
	 */
	public final boolean isNoImageReGet() {
		return mIsNoImageReGet;
	}

	/**
	 * ロード中に画像を設定します。
	 * @param d ロード中の場合に表示するドロワブル
	 */
	public void setLoadingResource(Drawable d) {
		mLoadingResource = d;
	}

	/**
	 * 画像がない場合に画像を設定します。
	 * @param d 画像がない場合に表示するドロワブル
	 */
	public void setNoImageResource(Drawable d) {
		mNoImageResource = d;
	}

	/**
	 * バイトデータ -> 画像イメージへの変換ビルダーを指定します。
	 */
	public void setBitmapBuilder(BitmapBuilder builder) {
		mBitmapBuilder = builder;
	}

	/**
	 * 画像イメージへの変換ビルダーを取得します。
	 * @return 画像イメージへの変換ビルダー
	 */
	public BitmapBuilder getBitmapBuilder() {
		return mBitmapBuilder;
	}

	/**
	 * 画像ロード状態を取得するリスナーを指定します。
	 * @param listener 画像ロード完了のリスナー
	 */
	public void setOnCacheableImageViewListener(OnCacheableImageViewListener listener) {
		mOnCacheableImageViewListener = listener;
	}

	/**
	 * 画像ロード状態を取得するリスナーを取得します。
	 * @return 画像ロード完了のリスナー
	 */
	public OnCacheableImageViewListener getOnCacheableImageViewListener() {
		return mOnCacheableImageViewListener;
	}

	/**
	 * コンストラクタです。
	 *
	 * @param context コンテキスト
	 */
	public CacheableImageView(Context context) {
		this(context, null);
	}

	/**
	 * コンストラクタです。
	 *
	 * @param context コンテキスト
	 * @param attrs リソースアトリビュート
	 */
	public CacheableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタです。
	 *
	 * @param context コンテキスト
	 * @param attrs リソースアトリビュート
	 * @param defStyle デフォルトスタイル
	 */
	public CacheableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// アトリビュートがない場合（コードから生成）は設定を読み込まない
		if (attrs != null) {
			// Custom attributes are read from a namespace built from the app's package name.
			String customUri = "http://schemas.android.com/apk/res/" + context.getPackageName();

			// ストレージキャッシュ戦略の設定
			String strategy = attrs.getAttributeValue(customUri, "strategy");
			try {
				// A missing or empty name, a class that can't be loaded or instantiated, or a
				// failing setContext all end in the catch and leave no storage strategy.
				if (strategy == null || "".equals(strategy)) {
					throw new Exception();
				}
				@SuppressWarnings("unchecked")
				Class<StorageCacheStrategy> clazz = (Class<StorageCacheStrategy>)Class.forName(strategy);
				StorageCacheStrategy instance = clazz.newInstance();
				instance.setContext(context);
				setStorageCacheStrategy(instance);
			} catch(Exception e) {
				// 処理なし（キャッシュ戦略なし）
			}

			// 画像キャッシュ
			boolean cacheable = attrs.getAttributeBooleanValue(customUri, "cache", true);
			// Caching defaults to on; retry and lazy loading below default to off.
			setCacheable(cacheable);

			// リトライ可否
			boolean reget = attrs.getAttributeBooleanValue(customUri, "reget", false);
			setNoImageReGet(reget);

			// 遅延可否
			boolean isLazy = attrs.getAttributeBooleanValue(customUri, "lazy", false);
			setLazy(isLazy);

			// リソース設定
			int id = attrs.getAttributeResourceValue(customUri, "loading", Integer.MIN_VALUE);
			// Integer.MIN_VALUE is the default that marks the attribute as absent, leaving the
			// drawable null.
			if (id != Integer.MIN_VALUE) {
				mLoadingResource = getResources().getDrawable(id);
			}
			id = attrs.getAttributeResourceValue(customUri, "noimage", Integer.MIN_VALUE);
			if (id != Integer.MIN_VALUE) {
				mNoImageResource = getResources().getDrawable(id);
			}
		}

		// Set after the attributes on every construction and decodes the full byte array; a null
		// from decodeByteArray reaches callers as a no-image result.
		mBitmapBuilder = new BitmapBuilder() {
			@Override
			public Bitmap build(byte[] byteData) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
				return bitmap;
			}
		};
	}

	/**
	 * 画像を設定します。
	 * このメソッドをコールされると一時キャッシュに存在すればそれを利用し、外部ストレージを読み込みます。
	 * さらにストレージにもなければサーバへ問い合わせを行います。
	 */
	@Override
	public void setImageURI(Uri uri) {

		// 画像URLを取得する。
		mFilename = uri.toString();

		// A temporary hit, or a settled no-image, ends here; otherwise a lazy view waits for
		// notify and an eager one goes to storage and network.
		if (!loadImageFromTemporary()) {
			if (!mIsLazy) {
				loadImageFromStorage();
			}
		}
	}

	/**
	 * タイミングを支持します。
	 * @param roadLevel たっている階層
	 */
	public void notify(int roadLevel) {
		// Re-checks the temporary tier for the URL last given to setImageURI before acting on the
		// level.
		if (!loadImageFromTemporary()) {
			if (roadLevel == ROAD_LEVEL_STORAGE) {
				loadImageFromStorage();
			} else {
				setImageDrawable(mLoadingResource);
			}
		}
	}

	/**
	 * テンポラリキャッシュから画像をロードします。
	 * 利用可能であれば true を返却します。
	 */
	private boolean loadImageFromTemporary() {

		// 一時キャッシュに画像が存在する場合はそれを使う。
		if (TemporaryCacheManager.getInstance().hasImage(mFilename)) {

			// 画像ロード
			Log.d(LOG, "一時キャッシュにある画像をロードします。" + mFilename);
			Bitmap bitmap = TemporaryCacheManager.getInstance().get(mFilename, mValueBuilder);
			if (bitmap != null) {
				setImageBitmap(bitmap);

				if (mOnCacheableImageViewListener != null) {
					mOnCacheableImageViewListener.onLoaded(this);
				}
				return true;
			} else {
				// ないときはnoimage
				if (!mIsNoImageReGet) {
					setImageDrawable(mNoImageResource);
					if (mOnCacheableImageViewListener != null) {
						mOnCacheableImageViewListener.onLoaded(this);
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * ストレージから画像考ロードします。
	 */
	private void loadImageFromStorage() {

		// 外部ストレージ＞インターネット
		if (mStorageCacheStrategy != null) {
			// A storage hit is decoded on the calling thread, not in a task, and the result, even
			// null, is then saved to the temporary tier.
			byte[] byteData = mStorageCacheStrategy.getCache(mFilename);
			if (byteData != null) {
				Log.d(LOG, "ストレージにある画像をロードします。" + mFilename);
				Bitmap bitmap = mBitmapBuilder.build(byteData);
				if (bitmap != null) {
					setImageBitmap(bitmap);
				} else {
					setImageDrawable(mNoImageResource);
				}
				saveTemporary(mFilename, bitmap);

				if (mOnCacheableImageViewListener != null) {
					mOnCacheableImageViewListener.onLoaded(this);
				}
			} else {
				// ないときはインターネットから画像を取得する。
				LoadTask task = new LoadTask(this);

				try {
			        task.execute(mFilename);
			    } catch (RejectedExecutionException e) {
			        if (e.getMessage() != null) {
			        	Log.e(LOG, e.getMessage());
			        }
			    }
			}
		} else {
			// ないときはインターネットから画像を取得する。
			LoadTask task = new LoadTask(this);
			try {
				task.execute(mFilename);
			} catch (RejectedExecutionException e) {
				if (e.getMessage() != null) {
					Log.e(LOG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Called from the UI thread on a storage hit and from LoadTask's background thread after a
	 * download; does nothing while caching is off.
	 */
	private void saveTemporary(String fileName, Bitmap bitmap) {
		// 画像の一時保存
		if (mIsCacheable) {
			TemporaryCacheManager.getInstance().save(fileName, bitmap);
		}
	}

}
