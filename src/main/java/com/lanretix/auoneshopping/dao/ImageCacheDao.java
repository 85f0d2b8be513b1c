/*
 * Backs a storage cache strategy with the image_caches table. Each cached image is stored under
 * its file name as a blob, together with a creation time. Saving always inserts a new row, so one
 * key can accumulate several rows. Reading returns the blob of the newest row for the key, or null
 * when there is none.
 */
package com.lanretix.auoneshopping.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.auoneshopping.sql.DBConnection;

import java.util.Calendar;

import jp.co.belvirio.android.util.view.StorageCacheStrategy;

/**
 * 画像キャッシュDBアクセス制御。
 */
public class ImageCacheDao extends BaseDao implements StorageCacheStrategy {

	/**
	 * コンストラクタ。
	 */
	public ImageCacheDao() {
		// With a null context the inherited connection is left unset, so setContext must run
		// before getCache, saveCache or clearCache.
		super(null, "image_caches");
	}
	
	/**
	 * コンストラクタ。
	 * @param context Context
	 */
	public ImageCacheDao(Context context) {
		super(context, "image_caches");
	}
	
	@Override
	public void setContext(Context context) {
		// Replaces whatever connection the constructor set with the singleton for this context.
		this.mConnection = DBConnection.getInstance(context);
	}
	
	@Override
	public byte[] getCache(String key) {
		
		String[] columns = {"image_caches._id", "image_caches.file_name", "image_caches.binary_code", "image_caches.create_date"};
		
		StringBuilder where = new StringBuilder();
		where.append("image_caches.file_name = ?");
		String[] selectionArgs = new String[]{String.valueOf(key)};
		
		StringBuilder orderBy = new StringBuilder();
		orderBy.append("image_caches.create_date desc");
		
		SQLiteDatabase dbConn = mConnection.getReadableDatabase();
		Cursor cursor = null;
		byte[] result = null;
		try {
			// create_date descending puts the newest save for the key first, so it is the one
			// returned.
			cursor = dbConn.query("image_caches", columns, where.toString(), selectionArgs, null, null, orderBy.toString());
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				// Index 2 is binary_code in the column list above.
				result = cursor.getBlob(2);
			}
			return result;

		} finally {
			if(cursor != null) cursor.close();
		}
	}

	@Override
	public void saveCache(String key, byte[] binary) {

		ContentValues values = new ContentValues();
		values.put("file_name", key);
		values.put("binary_code", binary);
		// Creation time is stored as epoch milliseconds and is used to pick the newest row in
		// getCache.
		values.put("create_date", Calendar.getInstance().getTimeInMillis());

		super.insert(values);
	}
	
	public void clearCache() {
		super.deleteAll();
	}
}
