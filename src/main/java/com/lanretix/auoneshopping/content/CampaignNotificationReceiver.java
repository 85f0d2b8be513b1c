/*
 * Handles the campaign notification timer broadcast by building a fresh CampaignService for the
 * given context and asking it to notify. The intent's contents are never read.
 */
package com.lanretix.auoneshopping.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretix.auoneshopping.service.CampaignService;

/**
 * キャンペーン情報の通知タイマーを受け取るレシーバー。
 *
 */
public class CampaignNotificationReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static final String LOG = "CampaignNotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// キャンペーンサービス構築
		CampaignService service = new CampaignService(context);

		// キャンペーン情報通知
		service.notification();

	}
}
