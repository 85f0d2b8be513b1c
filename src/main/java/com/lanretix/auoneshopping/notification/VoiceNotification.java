/*
 * Announces a campaign by recording a voice-notification entry in the operation log and then
 * starting CallActivity with the Campaign attached under INTENT_KEY.
 */
package com.lanretix.auoneshopping.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanretix.auoneshopping.activity.CallActivity;
import com.lanretix.auoneshopping.entity.Campaign;
import com.lanretix.auoneshopping.service.OperationLogService;

import java.util.Date;

public class VoiceNotification implements BaseNotification {
	private Context mContext;

	public VoiceNotification(Context context) {
		mContext = context;
	}

	@Override
	public void notify(Campaign entity) {
		Log.i(LOG, "Voice Notification wakeup! [" + new Date().toString()
				+ "]");
		Log.i(LOG, entity.toString());
		//通知ログ計上
		OperationLogService operationLogService = new OperationLogService(mContext);
		operationLogService.stamp(OperationLogService.OPERATION_LOG_NOTIFICATION_VOICE);
		Intent intent = new Intent(mContext, CallActivity.class);

		intent.putExtra(INTENT_KEY, entity);

		// NEW_TASK is needed because mContext need not be an Activity, and the platform rejects
		// starting an activity from a plain context without this flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

}
