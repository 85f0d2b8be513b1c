package com.lanretix.auoneshopping.schema;

import android.provider.BaseColumns;

/**
 * 商品閲覧履歴
 */
public interface GoodsBrowseLogSchema extends BaseColumns {

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "goods_browse_logs";

	/**
	 * 商品ID
	 */
	public static final String GOODS_ID = "goods_id";

	/**
	 * サムネイルURL
	 */
	public static final String THUMBNAIL_URL = "thumbnail_url";

	/**
	 * アイテムURL
	 */
	public static final String ITEM_URL = "item_url";

	/**
	 * ページID
	 */
	public static final String PAGE_ID = "page_id";

	/**
	 * 記録日時
	 */
	public static final String LOG_DATE = "log_date";
	
}
