/*
 * Plays a simulated incoming call for a Campaign passed as the "campaign" extra. It wakes the
 * screen, disables the keyguard, and rings or vibrates according to the ringer mode. Sliding the
 * allow widget stops the alert, advances the view switcher and plays a voice clip chosen by
 * campaign.voiceType; when the clip ends or is skipped, MainActivity opens on the campaign URL.
 * Sliding the reject widget stops the alert, posts a BarNotification and finishes. The wake lock
 * and keyguard are restored in onDestroy.
 */
package com.lanretix.auoneshopping.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.Campaign;
import com.lanretix.auoneshopping.notification.BarNotification;
import com.lanretix.auoneshopping.widget.UnlockWidget;

import java.util.HashMap;

/**
 * 疑似着信 Activity
 * Vibrate, Ringtone を停止するのはこの Activity の役割
 */
public class CallActivity extends Activity {

	/**
	 * 読み上げ音声マップ
	 */
	private static HashMap<String,Integer> mVoiceMap = new HashMap<String,Integer>();
	
	/**
	 * WakeLock
	 */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * キーガードロック
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	
    /**
     * ロック許可用ウィジット
     */
    private UnlockWidget mLockAllow;

    /**
     * ロック拒絶用ウィジット
     */
    private UnlockWidget mLockReject;

    /**
     * ロックアニメーション
     */
    private Animation mLockShowAnimation;

    /**
     * ロック消去用アニメーション
     */
    private Animation mLockHideAnimation;
	
	/**
	 * 音声再生 MediaPlayer
	 */
	private MediaPlayer mp;

	/**
	 * 着信音
	 */
	private Ringtone ringtone;

	/**
	 * 振動
	 */
	private Vibrator vibrator;
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 渡す情報の不備による場合は処理しない
		Campaign campaign = getIntent().getParcelableExtra("campaign");
		// Without a campaign nothing else is set up. mWakeLock, mKeyguardLock, mp, ringtone and
		// vibrator stay null, and onDestroy skips the release.
		if (campaign == null) {
			finish();
		}
		else {
			// WakeLock で指定したレベルでロックする
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP lights the screen as soon as the lock is acquired.
			// ON_AFTER_RELEASE keeps it lit briefly after onDestroy releases it.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "disableLock");
			// WakeLock を取得して画面を点灯させる
			mWakeLock.acquire();

			// キーガードを解除する
			KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = keyguard.newKeyguardLock("disableLock");
			// The keyguard stays disabled until onDestroy calls reenableKeyguard.
			mKeyguardLock.disableKeyguard();

			// レイアウトをセットする
			setContentView(R.layout.activity_call);

            // アニメーションをセット
            mLockShowAnimation = AnimationUtils.loadAnimation(this, R.anim.phone_lock_show_animation);
            mLockHideAnimation = AnimationUtils.loadAnimation(this, R.anim.phone_lock_hide_animation);

			// RingerMode を取得して動作をわけます。
			AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int rm = audiomanager.getRingerMode();
			switch (rm) {
			case AudioManager.RINGER_MODE_SILENT:
				// 無音
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				// 振動
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// Timings in milliseconds, starting with a zero delay: three 1000 ms pulses
				// separated by 1000 ms gaps, then a final 500 ms pulse, about 6.5 s in all.
				long pattern[] = {0, 1000, 1000, 1000, 1000, 1000, 1000, 500};
				// pattern [off, on, off, ....] の順
				vibrator.vibrate(pattern, -1); // -1 の場合一回のみの振動
				break;
			default:
				// Only one of ringtone and vibrator is set, and silent mode sets neither. That is
				// why every stop path checks both for null.
				Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				ringtone = RingtoneManager.getRingtone(CallActivity.this, ringtoneUri);
				ringtone.play();
				break;
			}

	        mLockAllow = (UnlockWidget)findViewById(R.id.lock_allow);
	        mLockReject = (UnlockWidget)findViewById(R.id.lock_reject);

			// 着信時コントロール
	        mLockAllow.setOnPhoneListener(new UnlockWidget.OnPhoneListener() {
	        	
	        	@Override
				public void onSlideStart() {
	        		// While one widget is dragged the other is hidden, and it is shown again on
	        		// release whether or not the slide completed.
	        		mLockReject.startAnimation(mLockHideAnimation);
	        	}

				@Override
				public void onSlideEnd(boolean isOK) {
		        	mLockReject.startAnimation(mLockShowAnimation);	
					if (!isOK) {
						return;
					}
					
					if (ringtone != null) {
						ringtone.stop();
					}
					
					if (vibrator != null) {

						vibrator.cancel();
					}

					// Advances the control ViewSwitcher to its next child before the voice starts.
					ViewSwitcher vswitcher = (ViewSwitcher)findViewById(R.id.control);
					vswitcher.showNext();
					
					// キャンペーン再生
					soundPlay();
				}
	        });

	        mLockReject.setOnPhoneListener(new UnlockWidget.OnPhoneListener() {
	        	
	        	@Override
				public void onSlideStart() {
	        		mLockAllow.startAnimation(mLockHideAnimation);
	        	}

				@Override
				public void onSlideEnd(boolean isOK) {
		        	mLockAllow.startAnimation(mLockShowAnimation);
					if (!isOK) {
						return;
					}

					if (ringtone != null) {
						ringtone.stop();
					}
					
					if (vibrator != null) {
						vibrator.cancel();
					}

					// The campaign is read again from the launching intent for the notification.
					Campaign campaign = getIntent().getParcelableExtra("campaign");
					BarNotification bn = new BarNotification(CallActivity.this);
					bn.notify(campaign);
					finish();
				}
	        });

	        // 音源再生設定
			mp = MediaPlayer.create(this, mVoiceMap.get(campaign.voiceType));
			mp.setLooping(false);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
					moveCampaign();
				}});

			// 音声再生を飛ばしてキャンペーンへ遷移する
			View voiceCancel = findViewById(R.id.voice_cancel);
			// The skip view jumps straight to the campaign, stopping the voice if it is playing.
			voiceCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveCampaign();
				}});
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Activity 終了の際は WakeLock を解除する
		if (mWakeLock != null) {
			mWakeLock.release();
		}

		// 解除したキーガードを元に戻す
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity. The player is then released and set to null,
		// so moveCampaign and soundPlay skip it afterwards.
		super.onBackPressed();
		
		if (ringtone != null) {
			ringtone.stop();
		}
		
		if (vibrator != null) {
			vibrator.cancel();
		}
		
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	/**
	 * キャンペーンへと遷移する
	 */
	private void moveCampaign(){

		// キャンペーン再生段階の場合
		if (mp != null){
				// 再生音声を停止
				mp.stop();
				// Setting mp to null after release lets later calls from back, skip or completion
				// see that it is gone.
				mp.release();
				mp = null;
		}
		
		Campaign campaign = getIntent().getParcelableExtra("campaign");
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_CAMPAIGN);
		// MainActivity receives PAGE_MOVE_CAMPAIGN and the campaign's url under CAMPAIGN_URL.
		intent.putExtra(BaseActivity.CAMPAIGN_URL, campaign.url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// メイン画面へ遷移
		startActivity(intent);
		finish();
	}
	
	/**
	 * 音源再生
	 */
	private void soundPlay() {
		// ここで音声再生のメソッドを呼び出す
		if (mp != null) {
			// mp is null after a back press or a skip, so a late call does nothing.
			mp.start();
		}
	}
	
	/**
	 * 読み上げ音声の登録
	 */
	static {
		// The map is filled once when the class loads, and "1" is the only voiceType key
		// registered.
		mVoiceMap.put("1", R.raw.cecile);
	}
}
