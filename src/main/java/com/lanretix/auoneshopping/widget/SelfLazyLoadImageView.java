/*
 * Shows a bitmap downloaded from a URL, with an optional loading drawable during the download and
 * an optional failure drawable if it yields nothing. setImageUrl looks the URL up in a BitmapPool
 * first and only downloads on a miss, using the executor from AusApplication. setImageURL always
 * downloads, on AsyncTask's default executor. Both keep the running task in task so the next call
 * can cancel it, and a finished download goes through onDownloadComplete, which stores it in the
 * last pool given and shows it.
 */
package com.lanretix.auoneshopping.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanretix.auoneshopping.util.AusApplication;
import com.lanretix.auoneshopping.util.BitmapPool;
import com.lanretix.auoneshopping.util.ImageUtil;

import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 自分で実装しているLazyLoad用カスタムImageView
 */
public class SelfLazyLoadImageView extends ImageView {

	/** ダウンロードタイムアウト時間(msec) */
	static final int DOWNLOAD_TIMEOUT = 2000;
	/** ダウンロードリトライ回数 */
	static final int DOWNLOAD_RETRY = 3;
	/** ダウンロードリトライ間隔 */
	static final int DOWNLOAD_RETRY_WAIT = 1000;

	/** 画像ロード中に使用する画像 */
	public Drawable loadingImage = null;
	/** 画像ロード失敗時に使用する画像 */
	public Drawable failedImage = null;

	/** 使用するURL */
	public URL loadUrl = null;
	/** 使用するキャッシュ画像プール */
	public BitmapPool imageCache = null;

	/** 現在実行中のタスクの情報 */
	public AsyncTask<Void, Void, Bitmap> task;

	/**
	 * 画像ロード中に使用する画像を設定する
	 * @param loadingImage
	 */
	public void setLoadingImage(Drawable loadingImage) {
		this.loadingImage = loadingImage;
	}

	/**
	 * 画像ロード失敗時に使用する画像を設定する
	 * @param failedImage
	 */
	public void setFailedImage(Drawable failedImage) {
		this.failedImage = failedImage;
	}

	/**
	 * 各コンストラクタ
	 */
	public SelfLazyLoadImageView(Context context) {
		super(context);
	}
	/**
	 * Unlike the other constructors, this one shows the loading drawable at once, before any URL
	 * is set.
	 */
	public SelfLazyLoadImageView(Context context, Drawable loadingImage, Drawable failedImage) {
		super(context);
		this.loadingImage = loadingImage;
		this.failedImage = failedImage;
		if(this.loadingImage != null) {
			setImageDrawable(this.loadingImage);
		}
	}
	public SelfLazyLoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SelfLazyLoadImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * このImageViewに指定のURLの画像をダウンロード＆表示する
	 * @param url 画像のURL
	 */
	public void setImageURL(URL url) {
		// Set before the task starts because doInBackground and onDownloadComplete read this
		// field, not a copy.
		loadUrl = url;

		// This path skips the cache. The task is kept in task, so this call cancels an earlier
		// one and a later call cancels this one.
		if (task != null) {
			task.cancel(true);
		}
		task = new UrlBitmapLoadTask().execute();
	}

	/**
	 * このImageViewに指定のURLの画像をダウンロード＆表示する(キャッシュ機構あり)
	 * @param url 画像のURL
	 * @param images キャッシュに使用するbitmap pool
	 */
	public void setImageUrl(URL url, BitmapPool images) {
		loadUrl = url;
		// 以前に実行しているタスクがあった場合はキャンセルする
		if (task != null) {
            // A task that is already cancelled is left alone. Cancelling stops its onPostExecute,
            // so an older download can't replace the image for the new URL.
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }

		// A null pool keeps the previous imageCache: the lookup below is skipped, but a finished
		// download is still stored in the pool set earlier.
		if (images != null) {
			imageCache = images;
		}

		// キャッシュが指定されていない場合はキャッシュを参照しない
		Bitmap b = (images != null) ? images.get(loadUrl) : null;
		// On a hit no task starts, and task keeps pointing at the cancelled one, which the next
		// call skips through isCancelled.
		if (b != null) {
			// キャッシュへ格納されているため、猶予なく反映する。
			setImageBitmap(b);
		}
		else {
			// キャッシュにない場合はAsyncTaskを起動して読み込み
			AusApplication app = (AusApplication)getContext().getApplicationContext();
            // The application object must be an AusApplication, or this cast throws.
            task = new UrlBitmapLoadTask().executeOnExecutor(app.getLazyLoadExecutor());
		}
	}

	/**
	 * 画像のダウンロードが完了したら呼ばれる
	 * @param result ロードした画像のBitmap
	 */
	public void onDownloadComplete(Bitmap result) {
		// 成功時に実行する処理
		if (result != null) {
			// 引数にあるキャッシュ機構へ格納する。
			// 格納済みだったとしてもそれは直前に格納されたイメージが
			// 保持されるはずなので上書きしてもよい。
			if (imageCache != null) {
				// Locking the pool only excludes other code that synchronizes on the same pool
				// object.
				synchronized(imageCache) {
					imageCache.put(loadUrl, result);
				}
			}
			// 読み込んだ画像を表示する
			setImageBitmap(result);
		}
		// 失敗時に起動する処理
		else {
			// Without a failure drawable the view keeps what it showed, normally the loading
			// drawable.
			if (failedImage != null) {
				// 読み込み失敗時画像がある場合はそれを表示
				setImageDrawable(failedImage);
			}
		}
	}

	/**
	 * WebURLから画像のダウンロードを行うAsyncTask
	 */
	private class UrlBitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * Runs on the UI thread before doInBackground, so the placeholder appears as the download
		 * begins.
		 */
		@Override
		protected void onPreExecute() {
			// ダウンロード中は事前に割り当てた読み込み中画像を設定する
			if(loadingImage != null) {
				setImageDrawable(loadingImage);
			}
		}

		/**
		 * AsyncTask skips this for a cancelled task, which is how a superseded download is
		 * dropped.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			// SelfLazyLoadImageViewのダウンロード完了を呼び出す
			onDownloadComplete(result);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap result = null;

			// ダウンロード実行(タイムアウト時のみリトライする)
			for(int i = 0; i < DOWNLOAD_RETRY; i++) {
				try {
					if(i > 0) {
						// With 3 attempts and a 1000 ms wait before the second and third, three
						// timeouts give up after two waits and return null.
						Thread.sleep(DOWNLOAD_RETRY_WAIT);
					}
					result = ImageUtil.getBitmapImageFromUrl(loadUrl, DOWNLOAD_TIMEOUT, getResources());
					break;
				}
				catch(InterruptedException e) {
					// cancel(true) interrupts the thread, which ends the loop here with no result.
					break;
				}
				catch(SocketTimeoutException e) {
					// Only a socket timeout leads to another attempt.
					continue;
				}
				catch(Exception e) {
					// Any other failure ends the attempts with a null result, which leads to the
					// failure drawable.
					break;
				}
			}

			return result;
		}
	}
}
