/*
 * Handles the boot broadcast. It first calls getAffId on the DBConnection singleton and discards
 * the result. It then wakes the operation-log service and the campaign service, in that order.
 */
package com.lanretix.auoneshopping.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretix.auoneshopping.service.CampaignService;
import com.lanretix.auoneshopping.service.OperationLogService;
import com.lanretix.auoneshopping.sql.DBConnection;

/**
 * ブートを受け取るレシーバー。
 */
public class BootReceiver extends BroadcastReceiver {
	private static final String LOG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// The return value is not used. The call runs only for its effect before the services are
		// woken.
		DBConnection.getInstance(context).getAffId(context);

		// 操作ログ送信サービス起動
		OperationLogService operation = new OperationLogService(context);
		operation.wakeUp();
	
		// キャンペーンサービス起動
		CampaignService campaign = new CampaignService(context);
		campaign.wakeUp();
	}

}
