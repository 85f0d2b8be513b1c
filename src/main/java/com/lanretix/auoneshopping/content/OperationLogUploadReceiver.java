/*
 * Handles the operation-log alarm broadcast by building a fresh OperationLogService for the
 * received context and asking it to upload. The intent is ignored.
 */
package com.lanretix.auoneshopping.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretix.auoneshopping.service.OperationLogService;

/**
 * アラームを受け取るレシーバー。
 */
public class OperationLogUploadReceiver extends BroadcastReceiver {

	private static final String LOG = OperationLogUploadReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// 操作ログ送信
		OperationLogService service = new OperationLogService(context);
		service.upload();
	}

}
