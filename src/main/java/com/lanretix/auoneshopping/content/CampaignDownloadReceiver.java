/*
 * Handles the campaign download timer broadcast by building a fresh CampaignService for the given
 * context and asking it to download campaign data. The intent's contents are never read.
 */
package com.lanretix.auoneshopping.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretix.auoneshopping.service.CampaignService;

/**
 * キャンペーン情報のダウンロードタイマーを受け取るレシーバー。
 *
 */
public class CampaignDownloadReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static final String LOG = "CampaignDownloadReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// キャンペーンサービス構築
		CampaignService service = new CampaignService(context);

		// キャンペーン情報ダウンロード
		service.download();

	}

}
