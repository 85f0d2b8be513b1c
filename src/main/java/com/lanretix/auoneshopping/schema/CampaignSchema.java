package com.lanretix.auoneshopping.schema;

import android.provider.BaseColumns;

/**
 * キャンペーン情報
 * 
 */
public interface CampaignSchema extends BaseColumns {

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "campaigns";
	/**
	 * キャンペーンコード
	 */
	public static final String CODE = "code";
	/**
	 * タイトル
	 */
	public static final String TITLE = "title";
	/**
	 * 本文
	 */
	public static final String BODY = "body";
	/**
	 * リンク先URL
	 */
	public static final String URL = "url";
	/**
	 * 通知開始
	 */
	public static final String NOTIFY_BEGIN_DATE = "notify_begin_date";
	/**
	 * 通知終了
	 */
	public static final String NOTIFY_END_DATE = "notify_end_date";
	/**
	 * 既読音声フラグ
	 */
	public static final String VOICE_TYPE = "voice_type";
}
