/*
 * Column-name constants for the image_caches table, which stores an image's file name, its binary
 * data and the time it was saved; the _ID column comes from BaseColumns.
 */
package com.lanretix.auoneshopping.schema;

import android.provider.BaseColumns;

/**
 * 画像キャッシュ
 * 
 */
public interface ImageCacheSchema extends BaseColumns {

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "image_caches";

	/**
	 * ファイル名
	 */
	public static final String FILE_NAME = "file_name";

	/**
	 * 2値データ
	 */
	public static final String BINARY_CODE = "binary_code";

	/**
	 * 保存日時
	 */
	public static final String CREATE_DATE = "create_date";

	/**
	 * Table-qualified forms such as image_caches._id, for queries where a bare column name could
	 * be ambiguous.
	 */
	public static final String COLUMN_ID = TABLE_NAME + "." + _ID;
	public static final String COLUMN_FILE_NAME = TABLE_NAME + "." + FILE_NAME;
	public static final String COLUMN_BINARY_CODE = TABLE_NAME + "." + BINARY_CODE;
	public static final String COLUMN_CREATE_DATE = TABLE_NAME + "." + CREATE_DATE;

}
