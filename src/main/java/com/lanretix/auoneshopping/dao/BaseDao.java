/*
 * Shared base for the table DAOs: it holds one table name and the DBConnection singleton. Insert,
 * update and delete on that table each run in their own write transaction. Each write begins a
 * transaction and marks it successful only after its result check passes. endTransaction always
 * runs in finally, so a thrown exception rolls the write back and reaches the caller. With a null
 * context the connection stays unset and must be assigned before any call, as ImageCacheDao does
 * in setContext.
 */
package com.lanretix.auoneshopping.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.auoneshopping.sql.DBConnection;

/**
 * DAOのベース。
 *
 */
public class BaseDao {
	
	/** 不正なID */
	protected static final int INVALID_ID = -1;
	
	/** DB接続 */
	protected DBConnection mConnection;

	/** テーブル名 */
	private String mTableName;
	
	/**
	 * コンストラクタ。
	 * @param context Context
	 * @param tableName テーブル名
	 */
	public BaseDao(Context context, String tableName) {
		// DB接続生成
		if(context != null) mConnection = DBConnection.getInstance(context);

		// テーブル名
		this.mTableName = tableName;
	}

	/**
	 * Offset、Limitを指定するLIMIT句の値を作成する。
	 * @param offset offset
	 * @param limit limit
	 * @return LIMIT句の値
	 */
	protected String offsetAndLimit(int offset, int limit) {
		// Builds SQLite's limit string as "offset,limit". For example, (20,10) gives "20,10",
		// (0,10) gives "10", (20,0) gives "20", and (0,0) gives an empty string.
		StringBuilder sb = new StringBuilder();
		if(offset > 0) {
			sb.append(offset);
			if(limit > 0) sb.append(",");
		}
		if(limit > 0) sb.append(limit);
		return sb.toString();
	}

	/**
	 * 追加処理を実行する。
	 * @param values ContentValues
	 * @return 追加したデータを識別するID
	 */
	public long insert(ContentValues values) {
		SQLiteDatabase dbConn = mConnection.getWritableDatabase();
		long result;
		dbConn.beginTransaction();
		try {
			// DBに値を設定
			result = dbConn.insertOrThrow(mTableName, null, values);
			// A negative row id also raises SQLException. setTransactionSuccessful is then skipped
			// and endTransaction rolls the insert back.
			if(result < 0) throw new SQLException("Failed to insert operation." + "[table: " + mTableName + "]");

			// トランザクション成功
			dbConn.setTransactionSuccessful();

		} finally {
			// トランザクション終了
			dbConn.endTransaction();
		}
		
		return result;
	}

	/**
	 * 更新処理を実行する。
	 * @param values ContentValues
	 * @param whereClause WHERE
	 * @param whereArgs WHEREパラメータ
	 * @return 更新した件数
	 */
	public int update(ContentValues values, String whereClause, String[] whereArgs) {
		SQLiteDatabase dbConn = mConnection.getWritableDatabase();
		int result;
		dbConn.beginTransaction();
		try {
			// DBに値を設定
			result = dbConn.update(mTableName, values, whereClause, whereArgs);
			// Zero affected rows counts as failure. A where clause that matches nothing throws
			// SQLException rather than returning 0, so a returned count is always at least 1.
			if(result <= 0) throw new SQLException("Failed to update operation." + "[table: " + mTableName + "]");

			// トランザクション成功
			dbConn.setTransactionSuccessful();
			
		} finally {
			// トランザクション終了
			dbConn.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * 削除処理を実行する。
	 * @param whereClause WHERE
	 * @param whereArgs WHEREパラメータ
	 * @return 削除した件数
	 */
	public int delete(String whereClause, String[] whereArgs) {
		SQLiteDatabase dbConn = mConnection.getWritableDatabase();
		int result;
		dbConn.beginTransaction();
		try {
			result = dbConn.delete(mTableName, whereClause, whereArgs);
			// As in update, deleting zero rows throws SQLException and the transaction is not
			// marked successful.
			if(result <= 0) throw new SQLException("Failed to delete operation." + "[table: " + mTableName + "]");
			dbConn.setTransactionSuccessful();

		} finally {
			dbConn.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * 全ての削除処理を実行する。
	 */
	public void deleteAll() {
		SQLiteDatabase dbConn = mConnection.getWritableDatabase();
		dbConn.beginTransaction();
		try {
			// A null where clause removes every row. There is no count check here, so clearing an
			// already empty table completes without error.
			dbConn.delete(mTableName, null, null);
			dbConn.setTransactionSuccessful();

		} finally {
			dbConn.endTransaction();
		}
	}
}
