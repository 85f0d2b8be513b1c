/*
 * Keeps one lazily created, process-wide map from names to soft references to bitmaps, so the
 * garbage collector may drop images under memory pressure. get returns the cached bitmap or, when
 * it is absent or has been collected, asks the supplied ValueBuilder to rebuild it and caches the
 * result. save and clear write to and empty the same map.
 */
package jp.co.belvirio.android.util.view;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * キャッシュ管理クラスです。<BR>
 * 
 */
public class TemporaryCacheManager {

	private static TemporaryCacheManager instance;

	private final HashMap<String, SoftReference<Bitmap>> cache;
	
	private TemporaryCacheManager() {
		cache = new HashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * インスタンスを取得します。<br>
	 * 
	 * @return cache manager
	 */
	public static final TemporaryCacheManager getInstance() {
		if(instance ==  null) {
			instance = new TemporaryCacheManager();
		}
		return instance;
	}

	/**
	 * 指定した名前のキャッシュが存在するかどうかを返します。<br>
	 * 
	 * @param name
	 *            キャッシュ名
	 * @return 存在する場合はtrue
	 */
	public boolean hasImage(final String name) {
		// Checks only the key, so this stays true after the bitmap itself has been collected.
		if (cache.containsKey(name)) {
			return true;
		}
		return false;
	}

	/**
	 * 指定した名前でキャッシュデータを保存します。<br>
	 * 
	 * @param name
	 *            キャッシュ名
	 * @param image
	 */
	public void save(final String name, final Bitmap image) {
		cache.put(name, new SoftReference<Bitmap>(image));
	}

	public Bitmap get(final String name, final ValueBuilder<Bitmap> builder) {
		Bitmap ret = null;
		SoftReference<Bitmap> ref = cache.get(name);
		if (null != ref) {
			ret = ref.get();
		}
		if (null == ret) {
			ret = builder.rebuild(name);
			cache.put(name, new SoftReference<Bitmap>(ret));
		}
		return ret;
	}

	/**
	 * すべてのキャッシュデータを削除します。<br>
	 */
	public void clear() {
		cache.clear();
	}

	public interface ValueBuilder<T> {
		T rebuild(String name);
	}

}
