package com.lanretix.auoneshopping.schema;

import android.provider.BaseColumns;

/**
 * 操作ログ
 * 
 */
public interface OperationLogSchema extends BaseColumns {

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "operation_logs";
	
	/**
	 * 操作ID
	 */
	public static final String OPERATION_ID = "operation_id";
	
	/**
	 * アイテムID
	 */
	public static final String ITEM_ID  = "itemId";

	/**
	 * キーアイテムID
	 */
	public static final String KEY_ITEM_ID  = "keyItemId";

	/**
	 * x座標
	 */
	public static final String X_POSITION = "x_position";
	
	/**
	 * y座標
	 */
	public static final String Y_POSITION = "y_position";
	
	/**
	 * 操作日時
	 */
	public static final String LOG_DATE = "log_date";

}
