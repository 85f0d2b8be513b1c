/*
 * Maps Campaign entities to rows of the campaigns table, storing notification begin and end dates
 * as epoch milliseconds. Each lookup reads the same eight columns in a fixed order and copies them
 * by index into new Campaign objects. The lookups select by a time inside the notification window,
 * by campaign code, or all rows. Writes go through BaseDao, so update and delete identify rows by
 * code and raise SQLException when no row matches.
 */
package com.lanretix.auoneshopping.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.auoneshopping.entity.Campaign;

import java.util.ArrayList;
import java.util.Date;

/**
 * キャンペーン通知情報に関するDBアクセス制御。
 */
public class CampaignDao extends BaseDao {
	
	/** 不正なRowID */
	public static final int INVALID_ROW_ID = -1;

	/**
	 * コンストラクタ。
	 * @param context Context
	 */
	public CampaignDao(Context context) {
		super(context, "campaigns");
	}

	/**
	 * キャンペーン通知期間内のキャンペーン通知情報を取得する。
	 *
	 * @param now 現在時刻
	 * @return 取得したキャンペーン通知情報
	 */
	public ArrayList<Campaign> find(Date now) {
		// データ抽出に必要なカラムの設定
		String[] columns = {"_id", "code", "voice_type", "notify_begin_date", "notify_end_date", "url", "title", "body"};

		// 抽出条件の設定
		StringBuilder where = new StringBuilder();
		where.append(now.getTime() + " between notify_begin_date and notify_end_date");
		// The current time is inlined as milliseconds and BETWEEN is inclusive. For example,
		// now=1500 matches a row with begin=1000 and end=1500, but not one with end=1499.
		String selection = where.length() > 0 ? where.toString(): null;

		// ソートの設定
		StringBuilder orderBy= new StringBuilder();
		// Sorts by _id descending, so the most recently inserted campaigns come first.
		orderBy.append("_id" + "  desc");
		String orderByStr = orderBy.length() > 0 ? orderBy .toString(): null;

		// データベースのオープン
		SQLiteDatabase dbConn = mConnection.getReadableDatabase();

		// カーソルオブジェクト
		Cursor cursor = null;

		try {
			// カーソル取得
			cursor = dbConn.query("campaigns", columns, selection, null, null, null, orderByStr);

			// カーソルからの読み込み
			ArrayList<Campaign> entity = new ArrayList<Campaign>();
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				Campaign tmp = new Campaign();
				tmp.id = cursor.getInt(0);
				tmp.code = cursor.getString(1);
				tmp.voiceType = cursor.getString(2);
				// Both dates are stored as long milliseconds, which is what allows the numeric
				// BETWEEN comparison in the query above.
				tmp.notifyBeginDate = new Date(cursor.getLong(3));
				tmp.notifyEndDate = new Date(cursor.getLong(4));
				tmp.url = cursor.getString(5);
				tmp.title = cursor.getString(6);
				tmp.body = cursor.getString(7);
				entity.add(tmp);
				cursor.moveToNext();
			}

			// データの返却
			return entity;

		} finally {
			// カーソルのクローズ
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * キャンペーン情報を取得する。
	 *
	 * @param code キャンペーンコード
	 * @return 取得したキャンペーン情報。該当なしの場合はnull
	 */
	public Campaign find(String code) {
		// データ抽出に必要なカラムの設定
		String[] columns = {"_id", "code", "voice_type", "notify_begin_date", "notify_end_date", "url", "title", "body"};
		
		// 抽出条件の設定
		StringBuilder where = new StringBuilder();
		where.append("code = ?");
		String selection = where.length() > 0 ? where.toString(): null;
		// String.valueOf turns a null code into the text "null", which is then bound as the
		// parameter.
		String[] selectionArgs = new String[]{String.valueOf(code)};
		
		// データベースのオープン
		SQLiteDatabase dbConn = mConnection.getReadableDatabase();

		// カーソルオブジェクト
		Cursor cursor = null;
		
		try {
			// カーソル取得
			cursor = dbConn.query("campaigns", columns, selection, selectionArgs, null, null, null);
			
			Campaign entity = null;
			// When several rows share the code, only the first one the cursor returns is read.
			if(cursor.getCount() > 0) {
				// カーソルからの読み込み
				cursor.moveToFirst();
				entity = new Campaign();
				entity.id = cursor.getInt(0);
				entity.code = cursor.getString(1);
				entity.voiceType = cursor.getString(2);
				entity.notifyBeginDate = new Date(cursor.getLong(3));
				entity.notifyEndDate = new Date(cursor.getLong(4));
				entity.url = cursor.getString(5);
				entity.title = cursor.getString(6);
				entity.body = cursor.getString(7);
				
				// カーソルのクローズ
				cursor.close();
			}

			// データの返却
			return entity;
			
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * 全キャンペーン情報を取得する。
	 *
	 * @return 全キャンペーン情報
	 */
	public ArrayList<Campaign> findAll() {
		// データ抽出に必要なカラムの設定
		String[] columns = {"_id", "code", "voice_type", "notify_begin_date", "notify_end_date", "url", "title", "body"};

		// ソートの設定
		StringBuilder orderBy= new StringBuilder();
		// Orders by notification start descending, so the campaign starting latest comes first.
		orderBy.append("notify_begin_date" + "  desc");
		String orderByStr = orderBy.length() > 0 ? orderBy .toString(): null;

		// データベースのオープン
		SQLiteDatabase dbConn = mConnection.getReadableDatabase();

		// カーソルオブジェクト
		Cursor cursor = null;

		try {
			// カーソル取得
			cursor = dbConn.query("campaigns", columns, null, null, null, null, orderByStr);

			// カーソルからの読み込み
			ArrayList<Campaign> entity = new ArrayList<Campaign>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				Campaign tmp = new Campaign();
				tmp.id = cursor.getInt(0);
				tmp.code = cursor.getString(1);
				tmp.voiceType = cursor.getString(2);
				tmp.notifyBeginDate = new Date(cursor.getLong(3));
				tmp.notifyEndDate = new Date(cursor.getLong(4));
				tmp.url = cursor.getString(5);
				tmp.title = cursor.getString(6);
				tmp.body = cursor.getString(7);
				entity.add(tmp);
				cursor.moveToNext();
			}

			// データの返却
			return entity;

		} finally {
			// カーソルのクローズ
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * キャンペーン情報を追加する。
	 * @param entity キャンペーン情報エンティティ
	 * @return 追加したキャンペーン情報のID
	 */
	public long insert(Campaign entity) {
		// Both notify dates must be non-null, since getTime is called on each. They are stored as
		// milliseconds so find(Date) can compare them.
		ContentValues values = new ContentValues();
		values.put("code", entity.code);
		values.put("voice_type", entity.voiceType);
		values.put("notify_begin_date", entity.notifyBeginDate.getTime());
		values.put("notify_end_date", entity.notifyEndDate.getTime());
		values.put("url", entity.url);
		values.put("title", entity.title);
		values.put("body", entity.body);
		return super.insert(values);
	}
	
	/**
	 * キャンペーン情報を更新する。
	 * <p>ID、コード以外の全データを上書きする。
	 * @param entity キャンペーン情報エンティティ
	 * @return 更新した件数
	 */
	public int update(Campaign entity) {
		// Code is left out of the values because it is the key; the row is matched by code below.
		ContentValues values = new ContentValues();
		values.put("voice_type", entity.voiceType);
		values.put("notify_begin_date", entity.notifyBeginDate.getTime());
		values.put("notify_end_date", entity.notifyEndDate.getTime());
		values.put("url", entity.url);
		values.put("title", entity.title);
		values.put("body", entity.body);
		String whereClause = "code = ?";
		// BaseDao throws SQLException if no row has this code, so the method never returns 0.
		return super.update(values, whereClause, new String[]{String.valueOf(entity.code)});
	}

	/**
	 * キャンペーン情報を削除する。
	 * @param code キャンペーンコード
	 * @return 1件削除した場合はtrue
	 */
	public boolean delete(String code) {
		String whereClause = "code = ?";
		// BaseDao throws when nothing matched. false is returned only when more than one row
		// shared the code.
		int count = super.delete(whereClause, new String[]{String.valueOf(code)});
		return (count == 1);
	}

	/**
	 * キャンペーン情報を削除する。
	 * @param entity キャンペーン情報リスト
	 */
	public void delete(ArrayList<Campaign> entity) {
		// Each code is deleted in its own transaction. A code with no row throws, which stops the
		// loop, while earlier deletions stay committed.
		for(Campaign target : entity) {
			delete(target.code);
		}
	}
}
