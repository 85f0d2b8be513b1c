/*
 * Builds one Texture per page and queues them all on a TextureLoader AsyncTask, with the current
 * page first. The loader fetches each page in the background, fits it into a 512 square bitmap and
 * hands it to its Texture. The GL thread later calls getTextureId, which uploads that bitmap once
 * and caches the GL name. Destroyed textures send Remover objects into the shared StatusQueue,
 * which the GL thread drains to delete their names. lock guards the page list against the loader
 * and the GL thread.
 */
package com.lanretix.auoneshopping.viewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * テクスチャをPageProviderから非同期で取得して管理し、再利用する。
 * 
 * @see PageProvider
 * @see Texture
 * @see TextureLoader
 */
public class TextureManager {

	/**
	 * Every page is letterboxed into a square of this many pixels by loadBitmap.
	 */
	static final int TEXTURE_SIZE = 512;

	/**
	 * The sentinels are negative, so Texture.destroy treats any id of 0 or more as a real GL name.
	 */
	public static final int TEXTURE_NONE = -1;

	public static final int TEXTURE_LOADING = -2;
	static final int PAGE_SIZE = 10;

	PageProvider pageProvider;
	List<Texture> list;
	StatusQueue<Remover> textureRemover;
	TextureLoader loader;
	/**
	 * Guards list and the loader swap in initTexture against getTextureId on the GL thread.
	 */
	private Object lock = new Object();

	public TextureManager(StatusQueue<Remover> textureRemover) {
		this.textureRemover = textureRemover;
	}

	/*
	 * 指定したPageProviderを元にテクスチャを初期化する。
	 */
	public void initTexture(PageProvider provider, int currentPage,
			Resources res) {
		pageProvider = provider;
		int size = pageProvider.getLength();
		synchronized (lock) {
			// Rebuilding first destroys the previous textures, so their GL names reach
			// textureRemover.
			if (list != null && !list.isEmpty()) {
				destroy();
			}
			loader = new TextureLoader(res);
			list = new ArrayList<Texture>(size);
			for (int i = 0; i < size; i++) {
				list.add(null);
			}
			// Load order starts with the current page, then the rest ascending; with size 5 and
			// currentPage 3 the order is 3, 0, 1, 2, 4. An out-of-range currentPage gives plain 0
			// to size-1.
			if (currentPage >= 0 && currentPage < size) {
				// カレントページの画像を最初に読み込む
				Texture t = new Texture(currentPage);
				list.set(currentPage, t);
				loader.addTexture(t);
			}
			for (int i = 0; i < size; i++) {
				// 残りのページを先頭から順番に読み込む
				if (i == currentPage) {
					continue;
				}
				Texture t = new Texture(i);
				list.set(i, t);
				loader.addTexture(t);
			}

		}
		// An AsyncTask runs only once, which is why each init creates a fresh loader before
		// execute.
		loader.execute();
	}

	/**
	 * {@link GL10}スレッドから呼び出す。既にテクスチャが作成済みなら、 その値を返す。
	 * 
	 * @param page
	 *            ページ番号
	 * @param gl
	 * @return テクスチャ番号
	 */
	public int getTextureId(int page, GL10 gl) {
		synchronized (lock) {
			Texture t = getTextureObject(page);
			if (t != null) {
				return t.getTextureId(gl);
			} else {
				return TEXTURE_NONE;
			}
		}
	}

	public void destroy() {
		// Cancelling with interrupt ends the loader at its next isCancelled check or breaks its
		// sleep.
		loader.cancel(true);
		synchronized (lock) {
			for (Texture t : list) {
				// When reached from initTexture the lock is already held; Java monitors are
				// reentrant, so this nested synchronized does not block.
				t.destroy();
			}
		}
		list.clear();
	}

	private Texture getTextureObject(int index) {
		// An out-of-range page gives null, which getTextureId reports as TEXTURE_NONE.
		if (index >= 0 && list.size() > index) {
			return list.get(index);
		} else {
			return null;
		}
	}

	/**
	 * ビットマップからテクスチャを作成し、テクスチャIDを返す。
	 * {@link GL10}スレッドから呼び出された場合。
	 * 
	 * @param bmp
	 *            ビットマップ
	 * @param gl
	 * @return テクスチャID
	 */
	public static int getTextureId(Bitmap bmp, GL10 gl) {
		// Generates one name, uploads the bitmap as level 0 with linear filtering, then binds 0 so
		// the caller's binding is left empty.
		int num[] = new int[1];
		gl.glGenTextures(1, num, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, num[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		// テクスチャフィルタの設定
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		return num[0];
	}

	/**
	 * {@link GL10}スレッドでテクスチャを破棄する。
	 */
	public class Remover {
		/**
		 * Carries a GL name to the GL thread, since glDeleteTextures needs the GL context that
		 * only that thread holds.
		 */
		int textureId;

		Remover(int textureId) {
			this.textureId = textureId;
		}

		public void exec(GL10 gl) {
			int num[] = new int[1];
			num[0] = textureId;
			gl.glDeleteTextures(1, num, 0);
		}
	}

	/**
	 * テクスチャIDを持つ。 OpenGLES内で初めてテクスチャが必要になった時に、 ビットマッとおテクスチャ化される。
	 * <p>
	 * 　生成前に破棄された場合は recycle し、<br> 生成済みの場合はテクスチャを破棄用リストに投げる。
	 */
	class Texture {
		/**
		 * Guards bitmap, textureId and destroyFlag between the loader thread, the GL thread and
		 * destroy callers.
		 */
		private Object tlock = new Object();
		boolean destroyFlag;
		private int textureId;
		// VolatileをGL10とワーカー端以外から読み込んではいけない
		private volatile Bitmap bitmap;
		/**
		 * Set by the loader once a bitmap is delivered, so the page is not fetched again.
		 */
		boolean loaded;
		int page;
		AsyncTask<Void, Void, Bitmap> task;

		public Texture(int page) {
			this.page = page;
			// Valid pages start as TEXTURE_LOADING until the GL thread uploads their bitmap.
			if (page >= 0 && page < pageProvider.getLength()) {
				textureId = TEXTURE_LOADING;
			} else {
				textureId = TEXTURE_NONE;
			}

		}

		public void destroy() {
			synchronized (tlock) {
				destroyFlag = true;
				// A bitmap not yet uploaded is recycled; an uploaded texture instead queues its
				// name for deletion on the GL thread.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (textureId >= 0) {
					Remover remover = new Remover(textureId);
					textureRemover.add(remover);
					textureId = TEXTURE_NONE;
				}
			}
		}

		/**
		 * {@link GL10}スレッドから呼ばれる前提
		 * 
		 * @param gl
		 * @return TEXTURE_NONE:パラメータ異常、TEXTURE_LOADING：作成失敗または読み込み中、>0：作成済み
		 */
		public int getTextureId(GL10 gl) {
			synchronized (tlock) {
				// Once destroyed, a texture reports TEXTURE_NONE for good.
				if (destroyFlag) {
					return TEXTURE_NONE;
				}
				// The first call after the loader delivers a bitmap uploads it and drops the
				// bitmap; later calls return the cached id, and earlier calls return
				// TEXTURE_LOADING.
				if (bitmap != null) {
					int id = TextureManager.getTextureId(bitmap, gl);
					if (id < 0) {
						// テクスチャIDの取得に失敗している
						return TEXTURE_LOADING;
					}
					textureId = id;
					bitmap.recycle();
					bitmap = null;
				}
				return textureId;
			}
		}

		@Override
		public boolean equals(Object o) {
			// Two textures are equal when they share a page number; the id and the bitmap are
			// ignored.
			if (o instanceof Texture) {
				Texture t = (Texture) o;
				if (page == t.page) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * AsyncTaskを使ってテクスチャを取得する。
	 * 
	 */
	class TextureLoader extends AsyncTask<Void, Void, Void> {
		/**
		 * Textures in load order; this list shadows TextureManager.list inside the loader.
		 */
		LinkedList<Texture> list = new LinkedList<TextureManager.Texture>();
		Resources resources;

		public TextureLoader(Resources res) {
			resources = res;
		}

		void addTexture(Texture t) {
			list.add(t);
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (Texture t : list) {
				if (isCancelled()) {
					break;
				}
				if (t.page >= 0 && pageProvider.getLength() > t.page
						&& !t.loaded) {
					// bitmapからテクスチャ化
					Bitmap bmp = loadBitmap(t.page);
					// A failed page keeps loaded false and stays TEXTURE_LOADING.
					if (bmp == null) {
						// 取得に失敗した場合
						// TODO リトライが必要か？
						continue;
					}
					// Checking destroyFlag under tlock means a page destroyed during download has
					// its bitmap recycled instead of stored.
					synchronized (t.tlock) {
						if (t.destroyFlag) {
							bmp.recycle();
							continue;
						}
						t.bitmap = bmp;
						// テクスチャ読み込み完了
						t.loaded = true;
					}
					// A 120 ms pause separates pages; cancel(true) interrupts the sleep and ends
					// the loop.
					try {
						// TODO 調整必要？
						Thread.sleep(120);
					} catch (InterruptedException e) {
						break;
					}

				}
			}
			return null;
		}

		/**
		 * 指定した page のBitmapを取得する。
		 * <p>
		 * 取得したBitmapの大きさ、縦横比を合わせるため <br>
		 * 一度Canvasに投影させて、Bitmapを作り直している。<br>
		 * <br>
		 * 取得したBitmapは破棄している。（この処理の過程で2回生成している）
		 * 
		 * <pre>
		 * 　TODO 　- boolean引数で、一度Canvasに投影するか否かを選択できる様にする。
		 * 　<br>- Bitmapの再生成処理をテスト 
		 * <pre>
		 * 
		 * @param page
		 * @return
		 */
		protected Bitmap loadBitmap(int page) {
			Bitmap tmp = pageProvider.getPageBitmap(page, resources);
			if (tmp == null) {
				return null;
			}
			// テクスチャのサイズと合わせる
			Bitmap bitmap = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.FILL);
			// A white fill makes the letterbox bars white.
			canvas.drawRect(0f, 0f, TEXTURE_SIZE, TEXTURE_SIZE, paint);
			// 大きさを合わせる
			int width = tmp.getWidth();
			int height = tmp.getHeight();
			// The longer side is scaled to 512. For an 800x600 page, scale is 0.64, the page is
			// drawn at 512x384, padLeft is 0 and padTop is 64.
			float scale = Math.max(width, height);
			scale = (float) TEXTURE_SIZE / scale;
			width *= scale;
			height *= scale;
			int padLeft = (TEXTURE_SIZE - width) / 2;
			int padTop = (TEXTURE_SIZE - height) / 2;
			canvas.drawBitmap(tmp, new Rect(0, 0, tmp.getWidth(),
					tmp.getHeight()), new Rect(padLeft, padTop, padLeft + width,
					padTop + height), paint);
			// Only the 512 copy survives, and the fetched bitmap is recycled.
			tmp.recycle();
			return bitmap;
		}

	}
}
