/*
 * Records user operation logs in the operation_logs table and reads them back in bulk. Each entry
 * carries an operation id, two item ids, an x/y position and a log date in epoch milliseconds.
 * find returns every entry logged at or before a given time, oldest first. The delete overloads
 * remove entries by _id, with the array form working in chunks of up to 999 ids. All writes go
 * through BaseDao transactions.
 */
package com.lanretix.auoneshopping.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.auoneshopping.entity.OperationLog;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 操作ログデータに関するDBアクセス制御。
 */
public class OperationLogDao extends BaseDao {

	/**
	 * コンストラクタ。
	 * @param context Context
	 */
	public OperationLogDao(Context context) {
		super(context, "operation_logs");
	}

	/**
	 * 操作ログを取得する。
	 * @param date 抽出期間（操作ログの記録日≦指定日）
	 * @return 取得した操作ログリスト
	 */
	public ArrayList<OperationLog> find(Date date) {
		// データ抽出に必要なカラムの設定
		String[] columns = {"_id", "operation_id", "log_date", "itemId", "keyItemId", "x_position", "y_position"};
		
		// 抽出条件の設定
		StringBuilder where = new StringBuilder();
		where.append("log_date <= " + date.getTime());
		// The bound is inclusive and inlined as milliseconds. For example, date=5000 returns
		// entries logged at 5000 and earlier, ordered oldest first.
		String selection = where.length() > 0 ? where.toString(): null;

		// ソートの設定
		StringBuilder orderBy= new StringBuilder();
		orderBy.append("log_date asc");
		String orderByStr = orderBy.length() > 0 ? orderBy .toString(): null;

		// データベースのオープン
		SQLiteDatabase dbConn = mConnection.getReadableDatabase();
		
		// カーソルオブジェクト
		Cursor cursor = null;
		
		try {
			// カーソル取得
			cursor = dbConn.query("operation_logs", columns, selection, null, null, null, orderByStr);
			
			// カーソルからの読み込み
			ArrayList<OperationLog> entity = new ArrayList<OperationLog>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				OperationLog tmp = new OperationLog();
				tmp.id = cursor.getInt(0);
				tmp.opeartionId = cursor.getInt(1);
				tmp.logDate = new Date(cursor.getLong(2));
				tmp.itemId = cursor.getInt(3);
				tmp.keyItemId = cursor.getInt(4);
				tmp.xPosition = cursor.getInt(5);
				tmp.yPosition = cursor.getInt(6);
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
	 * 操作ログを追加する。
	 * @param entity 操作ログエンティティ
	 * @return 追加したIDを返却する
	 */
	public long insert(OperationLog entity) {
		// 値の設定
		ContentValues values = new ContentValues();
		values.put("operation_id", entity.opeartionId);
		values.put("log_date", entity.logDate.getTime());
		values.put("itemId", entity.itemId);
		values.put("keyItemId", entity.keyItemId);
		values.put("x_position", entity.xPosition);
		values.put("y_position", entity.yPosition);
		return super.insert(values);
	}

	/**
	 * 操作ログを削除する。
	 * @param id ID
	 * @return 1件削除した場合はtrue
	 */
	public boolean delete(int id) {
		// 条件の設定
		String whereClause = "_id" + "=" + id;
		// An id that matches no row raises SQLException from BaseDao instead of returning false.
		int result = super.delete(whereClause, null);
		return result == 1;
	}

	/**
	 * 操作ログを999件ずつ分割して削除する。
	 * @param ids IDリスト
	 * @return 常にtrue
	 */
	public boolean delete(int[] ids) {
		// This is a rounded-up division. For example, 2500 ids give 2 + 1 = 3 chunks of 999, 999
		// and 502, while an empty array gives 0 chunks and deletes nothing.
		int divCount = (ids.length / 999) + (ids.length % 999 > 0 ? 1 : 0);
		
		for(int i = 0; i < divCount; i++) {
			// ArrayUtils.subarray clamps the end index to the array length, so the last chunk
			// holds only the remaining ids.
			int[] partList = ArrayUtils.subarray(ids, i * 999 , (i + 1) * 999);
			// 条件の設定
			String whereClause = "_id in (" + StringUtils.join(ArrayUtils.toObject(partList), ",") + ")";
			// Each chunk runs in its own transaction. A chunk matching no rows throws
			// SQLException, which skips the later chunks while earlier chunks stay deleted.
			super.delete(whereClause, null);
		}
		
		return true;
		
	}
}
