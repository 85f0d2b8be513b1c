/*
 * Stores and reads product browse history in the goods_browse_logs table. Each row holds a page
 * id, goods id, thumbnail and item URLs, and a log date in milliseconds. Every find overload
 * funnels into the four-argument version. That version filters by a list of page ids, optionally
 * groups by goods id, sorts newest first, and applies offset and limit through
 * BaseDao.offsetAndLimit. update and delete locate the row by _id and go through BaseDao's
 * transactions.
 */
package com.lanretix.auoneshopping.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.auoneshopping.entity.GoodsBrowseLog;

import java.util.Date;

/**
 * 商品ブラウズ履歴情報に関するDBアクセス制御。
 */
public class GoodsBrowseLogDao extends BaseDao {

	/**
	 * コンストラクタ。
	 * @param context Context
	 */
	public GoodsBrowseLogDao(Context context) {
		super(context, "goods_browse_logs");
	}

	/**
	 * 商品ブラウズ履歴を取得する（LIMITなし）。
	 * @param pageID ページIDリスト。null or 要素数が0なら抽出条件なし。
	 * @return 取得した商品ブラウズ履歴リスト
	 */
	public GoodsBrowseLog[] find(int[] pageID) {
		// Offset and limit of 0 make offsetAndLimit return an empty string, so every matching row
		// is returned.
		return find(pageID, 0, 0);
	}
	
	/**
	 * 商品ブラウズ履歴を取得する。offsetとlimitを指定すると先頭offset件をスキップしてlimit件を取得する。
	 * @param pageID ページIDリスト。null or 要素数が0なら抽出条件なし。
	 * @param offset スキップサイズ
	 * @param limit 取得件数。0以下なら件数指定なし。
	 * @return 取得した商品ブラウズ履歴リスト
	 */
	public GoodsBrowseLog[] find(int[] pageID, int offset, int limit) {
		// Delegates with distinct=false, so no grouping is applied.
		return find(false, pageID, offset, limit);
	}

	/**
	 * 商品ブラウズ履歴を取得する。offsetとlimitを指定すると先頭offset件をスキップしてlimit件を取得する。
	 * @param distinct trueなら商品IDでグループ化する
	 * @param pageID ページIDリスト。null or 要素数が0なら抽出条件なし。
	 * @param offset スキップサイズ
	 * @param limit 取得件数。0以下なら件数指定なし。
	 * @return 取得した商品ブラウズ履歴リスト
	 */
	public GoodsBrowseLog[] find(boolean distinct, int[] pageID, int offset, int limit) {

		// Column order here fixes the cursor indexes 0–5 read below.
		String[] columns = {"_id", "page_id", "goods_id", "thumbnail_url", "log_date", "item_url"};

		// 抽出条件の設定
		StringBuilder where = new StringBuilder();
		// Page ids are ints, so they are inlined directly. For example, {3,7} becomes "page_id IN
		// (3,7)". A null or empty array leaves the selection null, so every page is included.
		if(pageID != null && pageID.length > 0) {
			where.append("page_id").append(" IN (");
			int size = pageID.length;
			for(int i = 0; i < size; i++) {
				where.append(pageID[i]);
				if(i < size - 1) where.append(",");
			}
			where.append(")");
		}
		String selection = where.length() > 0 ? where.toString() : null;

		// グループの設定
		String groupBy = distinct ? "goods_id" : null;

		// ソートの設定
		String order= "log_date" + " desc";

		// 取得件数の設定
		String limitoffset = super.offsetAndLimit(offset, limit);

		SQLiteDatabase dbConn = mConnection.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			// With distinct set, rows are grouped by goods_id, giving one result row per goods id.
			cursor = dbConn.query("goods_browse_logs", columns, selection, null, groupBy, null, order, limitoffset);
			// The array is sized to the row count and filled in cursor order, which is newest
			// log_date first.
			GoodsBrowseLog[] entityList = new GoodsBrowseLog[cursor.getCount()];
			cursor.moveToFirst();
			int counter = 0;
			while(!cursor.isAfterLast()) {
				GoodsBrowseLog entity = new GoodsBrowseLog();
				entity.id = cursor.getLong(0);
				entity.pageID = cursor.getInt(1);
				entity.goodsID = cursor.getLong(2);
				entity.thumbnailURL = cursor.getString(3);
				entity.logDate = new Date(cursor.getLong(4));
				entity.itemURL = cursor.getString(5);
				entityList[counter++] = entity;
				cursor.moveToNext();
			}
			return entityList;
			
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * 商品を取得する。
	 * @param goodsID 商品ID
	 * @return 取得した商品ブラウズ履歴
	 */
	public GoodsBrowseLog get(int goodsID) {

		String[] columns = {"_id", "page_id", "goods_id", "thumbnail_url", "log_date", "item_url"};
		
		String selection = "goods_id" + "=?";
		String[] selectionArgs = new String[]{goodsID + ""};
		
		SQLiteDatabase dbConn = mConnection.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			cursor = dbConn.query("goods_browse_logs", columns, selection, selectionArgs, null, null, null);
			
			// This assumes at least one row with the goods id exists. If none does, moveToFirst
			// fails and the following column reads fail on the empty cursor.
			cursor.moveToFirst();
			GoodsBrowseLog entity = new GoodsBrowseLog();
			entity.id = cursor.getLong(0);
			entity.pageID = cursor.getInt(1);
			entity.goodsID = cursor.getLong(2);
			entity.thumbnailURL = cursor.getString(3);
			entity.logDate = new Date(cursor.getLong(4));
			entity.itemURL = cursor.getString(5);
			return entity;
			
		} finally {
			if (cursor != null) cursor.close();
		}
	}


	/**
	 * 商品ブラウズ履歴を追加する。
	 * @param entity 商品ブラウズ履歴エンティティ
	 * @return 追加したIDを返却する
	 */
	public long insert(GoodsBrowseLog entity) {
		// 値の設定
		ContentValues values = new ContentValues();
		values.put("page_id", entity.pageID);
		values.put("goods_id", entity.goodsID);
		values.put("thumbnail_url", entity.thumbnailURL);
		// logDate must be non-null. It is stored as epoch milliseconds so the log_date desc
		// ordering is chronological.
		values.put("log_date", entity.logDate.getTime());
		values.put("item_url", entity.itemURL);
		return super.insert(values);
	}


	/**
	 * 商品ブラウズ履歴を更新する。
	 * <p>ID以外の全データを上書きする。
	 * @param entity 商品ブラウズ履歴エンティティ
	 * @return 更新に成功した場合はtrue、失敗した場合はfalse
	 */
	public boolean update(GoodsBrowseLog entity) {
		// 条件の設定
		String whereClause= "_id" + " = " + entity.id;
		// 値の設定
		ContentValues values = new ContentValues();
		values.put("page_id", entity.pageID);
		values.put("goods_id", entity.goodsID);
		values.put("thumbnail_url", entity.thumbnailURL);
		values.put("log_date", entity.logDate.getTime());
		values.put("item_url", entity.itemURL);
		// When no row has this _id, BaseDao throws SQLException rather than this method returning
		// false.
		int result = super.update(values, whereClause, null);
		return result == 1;
	}

	/**
	 * 商品ブラウズ履歴を削除する。
	 * @param id 商品ブラウズ履歴のID
	 * @return 1件削除した場合はtrue
	 */
	public boolean delete(long id) {
		// 条件の設定
		String whereClause= "_id" + " = " + id;
		// As with update, an id that matches nothing raises SQLException from BaseDao.
		int result = super.delete(whereClause, null);
		return result == 1;
	}
}
