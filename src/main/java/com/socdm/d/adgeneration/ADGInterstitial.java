/*
 * Requests interstitial ads for a location id from one of two networks and shows them full screen.
 * Each load method sets adnwId (the interstitial one also sets mode) and calls
 * requestInterstitial. That method uses per-location show counts, loaded from and saved to
 * SharedPreferences, to decide whether to request now. The adg network is served by an
 * ADGInterstitialWindow popup; the millennial network is served by a wrapper object created by
 * reflection. internalListener turns network callbacks into windowReady and requesting updates
 * before passing them to the app's listener. showADGInterstitial later moves a ready window onto
 * the screen, either at once or through delayed retries.
 */
package com.socdm.d.adgeneration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ADGInterstitial {
	
	/**
	 * showActionの時に広告の再表示を確認する時間間隔(ms)
	 */
	private static final int SHOW_RETRY_DELAY = 5;
	/**
	 * The wait before each retry after the first; SHOW_RETRY_DELAY (5 ms) is the first wait in the
	 * delayed show path.
	 */
	private static final int WINDOW_FOCUS_DELAY = 1000;
	
	/**
	 * ADGInterstitialの表示回数の記録オプション
	 */
	private class ADGAdShowCounts {
		/**
		 * shownCount counts calls skipped since the last request, showLimit is how many calls are
		 * skipped before the next request (0 means request every time), and saved marks entries
		 * that saveState writes.
		 */
		private int shownCount = 0;
		private int showLimit = 0;
		private boolean saved = false;
		public ADGAdShowCounts(int shownCount, int showLimit, boolean saved) {
			this.shownCount = shownCount;
			this.showLimit = showLimit;
			this.saved = saved;
		}
		public ADGAdShowCounts(int initShowLimit, boolean saved) {
			this.shownCount = 0;
			this.showLimit = initShowLimit;
			this.saved = saved;
		}
	}
	/**
	 * 広告ロードへのイベントLisenter
	 */
	protected ADGInterstitialListener listener;
	/**
	 * IntersitialのPopWindow
	 */
	ADGInterstitialWindow window;
	/**
	 * ADNWのSDKのWrapperクラス
	 */
	Object wrapper = null;
	/**
	 * SDKの呼び出しを制御するカウントを保持するMap
	 */
	HashMap<String, ADGAdShowCounts> showCounts = null;
	
	/**
	 * 設定値を保持
	 */
	private HashMap settings = null;
	/**
	 * ADNWのSDKを呼び出すContext
	 */
	Context context;
	/**
	 * Set by startGettingLocation and cleared by finishGettingLocation. pauseLocation and
	 * resumeLocation act only while it is true, and each millennial request passes it to the
	 * wrapper.
	 */
	private Boolean gettingLocation = false;
	/**
	 * ADGInterstitialでSDKの呼び出しを制御して、SDKから返ってくるEventを
	 * こちらのEventに置き換えるListener
	 */
	private ADGInterstitialListener internalListener;
	/**
	 * popUpWindowのロードが終わっているかどうかのflag
	 */
	boolean windowReady = false;
	/**
	 * 表示の再試行回数。5回以上くり返さない。
	 */
	int showRetries = 0;
	/**
	 * 表示を再試行するまでの遅延時間(ms)
	 */
	int retryDelay = SHOW_RETRY_DELAY;
	/**
	 * ADNWの通信中制御
	 */
	boolean requesting = false;
	/**
	 * Armed for each millennial request, so requesting is cleared after 15 s even if no callback
	 * arrives.
	 */
	private Timer timeoutTimer = null;
	private ADGConsts.ADGInterstitialADNWID adnwId;
	/**
	 * loadMillennialRequest does not set this, so showADGInterstitial uses the mode of the last
	 * interstitial load, or null if there was none.
	 */
	private ADGConsts.ADGInterstitialMode mode;
	private ADGConsts.ADGMiddleware middleware = ADGConsts.ADGMiddleware.none;
	
	public ADGInterstitial(Context context){
		this.context = context;
		settings = new HashMap();
		showCounts = new HashMap<String, ADGAdShowCounts>();
		// 表示カウントの上限値を読み込む
		loadShowCounts();
	}
	
	/**
	 * preferenceから保存された、表示回数を復元
	 */
	private void loadShowCounts() {
		// Retrieve the value
		SharedPreferences adgShowCountsPreference = context.getSharedPreferences("adginterstitialprefkey", Context.MODE_PRIVATE);
		// Each stored value must be a String written by saveState as shownCount,showLimit; for
		// example 2,3 gives shownCount 2 and showLimit 3. Entries loaded here are always marked
		// saved.
		HashMap<String, String> all = (HashMap<String, String>) adgShowCountsPreference.getAll();
		String[] values;
		showCounts = new HashMap<String, ADGAdShowCounts>();
		for (String key :all.keySet()) {
			values = all.get(key).split(",");
			if (!showCounts.containsKey(key)) {
				ADGAdShowCounts showCount = new ADGAdShowCounts(Integer.valueOf(values[0]),Integer.valueOf(values[1]), true);
				showCounts.put(key, showCount);
			}
		}
	}
	/**
	 * リクエスト完了後＆エラー時に呼ばれる
	 * @param id ネットワークid
	 */
	private void onNetworkRequestDone(ADGConsts.ADGInterstitialADNWID id){
		// Clears the one-request-at-a-time flag. Only the millennial id also stops its timeout
		// timer.
		requesting = false;
		switch (id) {
			case millennial:
				cancelTimeoutTimer();
				break;
			default:
				break;
		}
	}
	private void handleWrapperError(Exception e) {
		Log.d("ADG", "Wrapper access Error:"+e.getMessage());
		// Dropping the wrapper makes initWrapper create a new one on its next call. The millennial
		// id is passed so the request ends and its timer stops.
		wrapper = null;
		onNetworkRequestDone(ADGInterstitialADNWID.millennial);
	}
	/**
	 * 広告リクエスト用関数
	 * @param locationId
	 * @param idx
	 * @param saved
	 */
	private void requestInterstitial(String locationId, int idx, boolean saved){
		// Does nothing until at least one setting exists.
		if (settings.size() > 0) {
			ADGAdShowCounts showCount;
			if (showCounts.containsKey(locationId)) {
				showCount = showCounts.get(locationId);
			}else {
				// idx sets the limit only for a location seen for the first time; an existing
				// entry, stored or in memory, keeps its own limit.
				showCount = new ADGAdShowCounts(idx, saved);
				showCounts.put(locationId, showCount);
			}
			boolean willRequest = showCount.showLimit == 0;
			if (!willRequest) {
				// With limit 0 every call requests. With limit 3, calls at shownCount 0, 1 and 2
				// only count up. The fourth call (3 % 3 == 0) requests and resets the count to 0,
				// so one call in four requests.
				willRequest = (showCount.shownCount != 0) && (showCount.shownCount % showCount.showLimit == 0);
			}
			// While a request is running, a call changes neither the count nor the saved state.
			if (!requesting) {
				
				if (willRequest) {
					internalListener = new ADGInterstitialListener(){
						public void onReceiveAd(ADGConsts.ADGInterstitialADNWID adnwId, int w, int h) {
							switch (adnwId) {
							case adg:
								// adg and test only mark the window ready; their request flag was
								// already cleared when the window was created.
								windowReady = true;
								break;
							case test:
								windowReady = true;
								break;
							case millennial:
								onNetworkRequestDone(adnwId);
								windowReady = true;
								break;
							default:
								break;
							}
							if (listener != null) {
								listener.onReceiveAd(adnwId, w, h);
							}
						}
						// Every failure ends the request so a later load can try again.
						public void onFailedToAd(ADGConsts.ADGInterstitialADNWID adnwId , ADGConsts.ADGInterstitialErrorCode errorCode) {
							switch (adnwId) {
							case adg:
								onNetworkRequestDone(adnwId);
								break;
							case test:
								onNetworkRequestDone(adnwId);
								break;
							case millennial:
								onNetworkRequestDone(adnwId);
								break;
							default:
								break;
							}
							if (listener != null) {
								listener.onFailedToAd(adnwId, errorCode);
							}
						}

						@Override
						public void onReceiveRewardsForPlayingMovie(
								ADGInterstitialADNWID adnwId,
								HashMap<String, Double> rewards,
								HashMap<String, String> adnetworkKeys,
								String currencyType) {
							if (listener != null) {
								listener.onReceiveRewardsForPlayingMovie(adnwId, rewards, adnetworkKeys, currencyType);
							}
						}
						
					};
					// Set before either network starts. The adg branch clears it again as soon as
					// its window is created or skipped.
					requesting = true;
					switch (this.adnwId) {
					case adg:
						windowReady = false;
						if (window != null) {
							// A previous popup is dismissed so each instance holds one window.
							window.dismiss();
							window = null;
						}
						String adgsettingKey = null;
						if (this.mode == ADGConsts.ADGInterstitialMode.interstitial) {
							adgsettingKey = "adginterstitiallocationid";
						}else if(this.mode == ADGConsts.ADGInterstitialMode.offerwall) {
							adgsettingKey = "adgofferwalllocationid";
						}
						String adgLocationid = null;
						if (adgsettingKey != null) {
							adgLocationid = (String) settings.get(adgsettingKey);
						}
						// Without a location id for the current mode, no window is made and the
						// request just ends.
						if (adgLocationid != null && adgLocationid.length() > 0) {
							window = new ADGInterstitialWindow(context, adgLocationid, internalListener, this.mode, middleware);
							window.setWindowLayoutMode(0, 0);
							window.setClippingEnabled(false);
							window.setFocusable(false);
							window.setBackgroundDrawable(window.getBackground());
							int width = ADGUtils.Displays.getClientSize(context).x;
							int height = ADGUtils.Displays.getClientSize(context).y;
							// Both update and showAtLocation offset the window by the full client
							// width and height, so the ad loads outside the visible area.
							// showADGInterstitial later moves it to the client origin.
							window.update(width, height, ADGUtils.Displays.getClientSize(context).x, ADGUtils.Displays.getClientSize(context).y);
							// For the adg network, context must be an Activity.
							window.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, width, height);
							// The request ends when the window is created, not when its ad
							// arrives; internalListener sets windowReady later.
							onNetworkRequestDone(ADGConsts.ADGInterstitialADNWID.adg);
						}else {
							onNetworkRequestDone(ADGConsts.ADGInterstitialADNWID.adg);
						}
						break;
					
					case millennial:
						try {
							cancelTimeoutTimer();
							timeoutTimer = new Timer();
							// Timer runs the task on its own thread, ending the request after
							// 15000 ms if no callback has done so.
							timeoutTimer.schedule(new TimerTask() {

								@Override
								public void run() {
									onNetworkRequestDone(ADGConsts.ADGInterstitialADNWID.millennial);
									
								}
							}, 15000L);
							String apid = (String) settings.get("millennialapid");
							// If the apid setting is missing or empty, nothing is sent and
							// requesting stays true until the timer fires.
							if (apid != null && apid.length() > 0) {
								if (initWrapper()) {
									Method loadRequest;
									loadRequest = wrapper.getClass().getMethod("loadRequest",new Class[] {String.class, Context.class, ADGInterstitialListener.class, Boolean.class, ADGInterstitialADNWID.class , String.class});
									// The method is looked up by name and parameter types on each
									// request. Any reflection failure below drops the wrapper and
									// ends the request.
									loadRequest.invoke(wrapper, apid, context, internalListener, gettingLocation, ADGInterstitialADNWID.millennial, locationId);
								}
							}
						} catch (NoSuchMethodException e) {
							handleWrapperError(e);
						} catch (IllegalArgumentException e) {
							handleWrapperError(e);
						} catch (IllegalAccessException e) {
							handleWrapperError(e);
						} catch (InvocationTargetException e) {
							handleWrapperError(e);
						}
					default:
						break;
					}
					// A request resets the count to 0; a skipped call increments it instead.
					showCount.shownCount = 0;
				}else{
					showCount.shownCount ++;
				}
				showCounts.put(locationId, showCount);
				// Saved on every call that passes the settings and requesting checks, so skipped
				// calls are persisted too.
				saveState();
			}
		}
	}
	/**
	 * ADNW別のSDKを取り扱うWrapperをreflection経由的に初期化する
	 * @return 初期化成功
	 */
	private boolean initWrapper() {
		boolean result = true;
		if (wrapper == null) {
			try {
				// Created once and reused until handleWrapperError clears it. A failure returns
				// false so callers skip the wrapper call.
				Class wrapperClass=Class.forName("com.socdm.d.adgeneration.ADGMillennialWrapper");
				wrapper = wrapperClass.newInstance();
			} catch (InstantiationException e) {
				handleWrapperError(e);
				result = false;
			} catch (ClassNotFoundException e) {
				handleWrapperError(e);
				result = false;
			} catch (IllegalAccessException e) {
				handleWrapperError(e);
				result = false;
			}
		}
		return result;
	}
	/**
	 * MillennialのtimeoutTimerを閉じる
	 */
	private void cancelTimeoutTimer(){
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	/**
	 *  各ソースIDを ADGInterstitial に設定します。
	 * @param setting
	 * @param value
	 */
	public void addSetting (String setting, String value) {
		// An existing key is never overwritten; call deleteSetting first to change a value.
		if (!settings.containsKey(setting)) {
			settings.put(setting, value);
		}
	}
	/**
	 * インタースティシャル広告ウィンドウを閉じます。
	 */
	public void closePopUpWindow(){
		if (window != null) {
			if (window.isShowing()) {
				window.dismiss();
			}
			window = null;
		}
	}
	/**
	 * 各ソースIDを ADGInterstitial から削除します。
	 * @param key
	 */
	public void deleteSetting(String key) {
		if (settings.containsKey(key)) {
			settings.remove(key);
		}
	}
	/**
	 * 位置情報の取得を終了します。
	 */
	public void finishGettingLocation() {
		gettingLocation = false;
	}
	/**
	 * Returns the live map, so changes made to it affect later requests.
	 */
	public HashMap getSettings() {
		return this.settings;
	}
	/**
	 * adginterstitiallocationid を元に広告を取得します。
	 * インタースティシャルループが有効な場合、表示回数が最大表示回数に達していた場合は何もしません。
	 */
	public void loadInterstitialRequest(){
		
		// An existing entry for "defautInterstital" keeps its own limit; otherwise limit 0 applies
		// and each call requests.
		loadInterstitialRequest("defautInterstital", 0);
	}
	public void loadInterstitialRequest(String locationId, int idx){
		loadInterstitialRequest(locationId, idx, true);
	}
	/**
	 * adginterstitiallocationid を元に広告を取得します。
	 * インタースティシャルループが有効な場合、表示回数が最大表示回数に達していた場合は何もしません。
	 * @param locationId
	 * @param idx
	 * @param saved 規定回数以内の複数回の同じデバイス内のリクエストを、有効化する。デフォルトはtrue
	 */
	public void loadInterstitialRequest(String locationId, int idx, boolean saved) {
		this.adnwId = ADGConsts.ADGInterstitialADNWID.adg;
		this.mode = ADGConsts.ADGInterstitialMode.interstitial;
		requestInterstitial(locationId, idx, saved);
	}
	/**
	 * インタースティシャルループが有効な場合、表示回数が最大表示回数に達していた場合は何もしません。
	 */
	public void loadMillennialRequest(){
		loadMillennialRequest("defautInterstital", 0);
	}
	/**
	 * @param locationId 
	 * @param idx
	 */
	public void loadMillennialRequest(String locationId, int idx){
		loadMillennialRequest(locationId, idx, true);
	}
	/**
	 * @param locationId
	 * @param idx
	 * @param saved 規定回数以内の複数回の同じデバイス内のリクエストを、有効化する。デフォルトはtrue
	 */
	public void loadMillennialRequest(String locationId, int idx, boolean saved){
		this.adnwId = ADGConsts.ADGInterstitialADNWID.millennial;
		requestInterstitial(locationId, idx, saved);
	}
	/**
	 * 位置情報の取得を一時停止します。
	 */
	public void pauseLocation(){
		Method pauseLocation;
		// Acts only after startGettingLocation. The local id is fixed to millennial, so that
		// branch is the one that runs.
		if (gettingLocation) {
			ADGInterstitialADNWID adnwId = ADGInterstitialADNWID.millennial;
			switch (adnwId) {
			case adg:
				break;
			case millennial:
				try {
					if (initWrapper()) {
						pauseLocation = wrapper.getClass().getMethod("stopLocation");
						pauseLocation.invoke(wrapper);
					}
				} catch (NoSuchMethodException e) {
					handleWrapperError(e);
				} catch (IllegalArgumentException e) {
					handleWrapperError(e);
				} catch (IllegalAccessException e) {
					handleWrapperError(e);
				} catch (InvocationTargetException e) {
					handleWrapperError(e);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 位置情報の取得を再開します。
	 */
	public void resumeLocation(){
		Method startGettingLocation;
		if (gettingLocation) {
			ADGInterstitialADNWID adnwId = ADGInterstitialADNWID.millennial;
			switch (adnwId) {
			case adg:
				break;
			case millennial:
				try {
					if (initWrapper()) {
						startGettingLocation = wrapper.getClass().getMethod("resumeLocation");
						startGettingLocation.invoke(wrapper);
					}
				} catch (NoSuchMethodException e) {
					handleWrapperError(e);
				} catch (IllegalArgumentException e) {
					handleWrapperError(e);
				} catch (IllegalAccessException e) {
					handleWrapperError(e);
				} catch (InvocationTargetException e) {
					handleWrapperError(e);
				}
				break;
			default:
				break;
			}
		}
	}
	public void saveState() {
		SharedPreferences adgShowCountsPreference = context.getSharedPreferences("adginterstitialprefkey", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = adgShowCountsPreference.edit();
		
		for (String key : showCounts.keySet()) {
			ADGAdShowCounts showCount = showCounts.get(key);
			// Only entries marked saved are written; commit writes them synchronously.
			if (showCount.saved) {
				editor.putString(key, showCount.shownCount+","+showCount.showLimit);
			}
		}
		editor.commit();
	}

	/**
	 * リスナーを設定します。
	 * @param listener
	 */
	public void setListener(ADGInterstitialListener listener) {
		// A null listener is ignored, so this method cannot clear the listener.
		if (listener != null) {
			this.listener = listener;
		}
	}
	/**
	 * ADNW のリクエストを行う middleware を指定します。
	 * @param middleware
	 */
	public void setMiddleWare(ADGConsts.ADGMiddleware middleware) {
		this.middleware = middleware;
	}
	public void setSettings(HashMap settings) {
		// Replaces the whole map; addSetting and deleteSetting then work on the new one.
		this.settings = settings;
	}
	/**
	 * ロード済みの広告ウィンドウを表示します。
	 * @param progressMode trueの場合はロード済みのウィンドウをすぐに表示し、falseの場合は遅延させて再試行しながら表示する
	 * @return 表示処理を行ったかどうか
	 */
	public boolean showADGInterstitial(boolean progressMode) {
		// A fresh attempt starts with the short first delay; retries keep the longer delay set by
		// ShowWhenReadyTask.
		if (showRetries == 0) {
			retryDelay = SHOW_RETRY_DELAY;
		}
		boolean result = true;
		if (window == null) {
			result = false;
		}
		if (result) {
			// After five retries the attempt is abandoned, and the else branch below resets the
			// counter.
			if (showRetries < 5) {
				result = true;
			}else {
				result = false;
			}
		}
		if (result) {
			String adgsettingKey = null;
			if (this.mode == ADGConsts.ADGInterstitialMode.interstitial) {
				adgsettingKey = "adginterstitiallocationid";
			}else if(this.mode == ADGConsts.ADGInterstitialMode.offerwall) {
				adgsettingKey = "adgofferwalllocationid";
			}
			String adgLocationid = null;
			if (adgsettingKey != null) {
				adgLocationid = (String) settings.get(adgsettingKey);
			}
			if (adgLocationid != null && adgLocationid.length() > 0) {
				result = true;
			}else {
				result = false;
			}
			if (result) {
				// The immediate path succeeds only if internalListener has already reported the
				// ad. The window then becomes focusable and covers the client area from its
				// origin.
				if (progressMode) {
					result = windowReady;
					if (result) {
						Point size;
						size = ADGUtils.Displays.getClientSize(this.context);
						Point origin;
						origin = ADGUtils.Displays.getClientOrigin(context);
						window.setFocusable(true);
						window.update(origin.x, origin.y, size.x, size.y);

		            }
				}else {
					// This path returns true once a check is scheduled, not when the ad shows; the
					// Handler posts to the calling thread's looper.
					Handler handler = new Handler();
					handler.postDelayed(new ShowWhenReadyTask(this), retryDelay);
				}
			}
		}else {
			showRetries = 0;
		}

		return result;
	}

	private static class ShowWhenReadyTask implements Runnable {
		private ADGInterstitial owner;

		ShowWhenReadyTask(ADGInterstitial interstitial){
			owner = interstitial;
		}
		@Override
		public void run() {
			// If the ad never becomes ready, the checks run at 5 ms and then after four 1000 ms
			// delays. The fifth check raises showRetries to 5, and the call it makes returns false
			// and resets the counter, so no further check is posted.
			if (owner.windowReady) {
				Point size = ADGUtils.Displays.getClientSize(owner.context);
				Point origin = ADGUtils.Displays.getClientOrigin(owner.context);
				owner.window.setFocusable(true);
				// Width here is the client width plus 20 pixels, unlike the immediate path.
				owner.window.update(origin.x, origin.y, size.x + 20, size.y);
				owner.showRetries = 0;
			}else {
				if (owner.showRetries < 5) {
					owner.showRetries += 1;
					owner.retryDelay = WINDOW_FOCUS_DELAY;
					owner.showADGInterstitial(false);
				}
			}
		}
	}
	/**
	 * Millennial Media 広告リクエストで緯度経度の情報を利用するように設定します
	 */
	public void startGettingLocation() {
		// Set before the wrapper call, so later millennial requests pass true even if that call
		// fails.
		this.gettingLocation = true;
		
		ADGInterstitialADNWID adnwId = ADGInterstitialADNWID.millennial;
		Method startGettingLocation;
		switch (adnwId) {
		case adg:
			break;
		case millennial:
			try {
				if (initWrapper()) {
					startGettingLocation = wrapper.getClass().getMethod("startGettingLocation", new Class[] { Context.class});
					startGettingLocation.invoke(wrapper, context);
				}
			} catch (NoSuchMethodException e) {
				handleWrapperError(e);
			} catch (IllegalArgumentException e) {
				handleWrapperError(e);
			} catch (IllegalAccessException e) {
				handleWrapperError(e);
			} catch (InvocationTargetException e) {
				handleWrapperError(e);
			}
			break;
		default:
			break;
		}
	}
}
