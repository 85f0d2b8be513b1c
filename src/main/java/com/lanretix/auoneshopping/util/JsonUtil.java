package com.lanretix.auoneshopping.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONに関するユーティリティクラス
 *
 */
public final class JsonUtil {

	private JsonUtil() {
	}

	/**
	 * JSON配列のオブジェクトを順に返すIterableを作成する。
	 * <p>Elements that are not objects are skipped. A null array iterates nothing, so an
	 * optJSONArray result can be passed as it is.
	 *
	 * @param array JSON配列（null可）
	 * @return 配列のJSONオブジェクトを順に返すIterable
	 */
	public static Iterable<JSONObject> toJSONObjectIterable(final JSONArray array) {
		return new Iterable<JSONObject>() {
			@Override
			public Iterator<JSONObject> iterator() {
				return new Iterator<JSONObject>() {
					private int index = 0;

					@Override
					public boolean hasNext() {
						// Moves past non-object elements so that next always has an object.
						while (array != null && index < array.length() && array.optJSONObject(index) == null) {
							index++;
						}
						return array != null && index < array.length();
					}

					@Override
					public JSONObject next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						return array.optJSONObject(index++);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
}
