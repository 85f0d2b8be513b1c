/*
 * Shows an interstitial ad inside a PopupWindow that hosts a JavaScript-enabled WebView. The
 * constructor builds the layout, then start() calls loadContent() when the network is up, or
 * otherwise goes to onLoadFailed(). loadContent() syncs both storages, waits for the
 * advertising-ID lookup, then makePayload() builds the request query and loads the ad URL, while a
 * 5-second timer calls onLoadFailed() unless adLoaded() cancels it first. onLoadFailed() reloads
 * up to two times before reporting failure. Page script reports load, close and cancel through
 * AndroidBridge. The static fields are shared by every instance, and each constructor overwrites
 * them.
 */
package com.socdm.d.adgeneration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ADGInterstitialWindow extends PopupWindow {
	/**
	 * Set by every constructor, so appClose() dismisses the most recently created window.
	 */
	protected static PopupWindow popupWindow;

	WebView webView;

	private ScrollView scrollView;

	/**
	 * Set to 1 when the page script calls adLoaded(), and to 0 by start() and by WebView errors;
	 * onLoadFailed() does not reload while it is 1.
	 */
	int loadState;

	Context context;

	/**
	 * Created on the constructing thread, so posting through it moves timer and bridge callbacks
	 * back onto that thread before they touch views.
	 */
	protected Handler handler = new Handler();

	protected static ADGMedibaStorage medibaStorage;
	protected static ADGSOStorage soStorage;
	private ADGAdTruthManager adTruthManager = null;

	protected static ADGInterstitialListener listener;
	protected static ADGConsts.ADGInterstitialMode interstitialMode;
	/**
	 * Only ever incremented, so over one window's lifetime at most two reloads happen before
	 * failure is reported.
	 */
	private int retryCount;

	private String adId;

	static String statusText = null;

	ADGConsts.ADGMiddleware middleware = ADGConsts.ADGMiddleware.none;

	/**
	 * The pending load timeout. loadContent() replaces it, and success or final failure cancels
	 * it.
	 */
	private Timer timer = null;
	//------------------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------------------
	public ADGInterstitialWindow(Context context, String adId, ADGInterstitialListener listener, ADGConsts.ADGInterstitialMode interstitialMode, ADGConsts.ADGMiddleware middleware) {
		super(context);
		this.context = context;
		// Publishes this instance for the static callers, such as appClose(), which dismisses
		// through this reference.
		popupWindow = this;
		this.adId = adId;
		ADGInterstitialWindow.listener = listener;
		ADGInterstitialWindow.interstitialMode = interstitialMode;
		this.middleware = middleware;

		adTruthManager = new ADGAdTruthManager();

		// Starts the advertising-ID lookup early, so it may already be finished when loadContent()
		// checks isFinished().
		ADGUtils.AdID.initAdIdThread(this.context);

		// setupWebView() must run first because it creates the storages and the WebView that
		// loadContent() relies on.
		setupWebView();
		start();
	}

	//------------------------------------------------------------------------
	// WebViewの生成
	//------------------------------------------------------------------------
	@SuppressLint("JavascriptInterface")
	private void setupWebView() {
		//レイアウトを生成
		RelativeLayout rootLayout = new RelativeLayout(context);
		// Sizes the root to the display's client area. The scroll view shares this params object,
		// and the WebView gets its own.
		this.setContentView(rootLayout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ADGUtils.Displays.getClientSize(context).x,
				ADGUtils.Displays.getClientSize(context).y);
		rootLayout.setLayoutParams(layoutParams);

		//スクロールを有効にするViewを作成
		scrollView = new ScrollView(context);
		scrollView.setLayoutParams(layoutParams);

		//WebViewを生成
		webView = new WebView(context);
		layoutParams = new RelativeLayout.LayoutParams(
				ADGUtils.Displays.getClientSize(context).x,
				ADGUtils.Displays.getClientSize(context).y);
		webView.setLayoutParams(layoutParams);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.clearCache(true);
		// Multiple-window support lets window.open in the page reach
		// ADGWebChromeClient.onCreateWindow.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ADGWebViewClient());
		webView.setWebChromeClient(new ADGWebChromeClient());
		// Exposes the @JavascriptInterface methods of AndroidBridge to page script under this
		// name.
		webView.addJavascriptInterface(new AndroidBridge(), "medibaappsdk");
		webView.setVisibility(View.VISIBLE);
		int androidVersion = Build.VERSION.SDK_INT;
		// From API 16 the background is fully transparent. Older versions get alpha 126 of 255,
		// about half-opaque black.
		int alpha = (androidVersion >= Build.VERSION_CODES.JELLY_BEAN) ? 0 : 126;
		webView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));

		//ScrollViewにWebViewを追加
		scrollView.addView(webView);
		rootLayout.addView(scrollView);
		// Fill-viewport stretches the WebView to the scroll view's height. adClose and
		// adgInterstitalCancel switch this off and on again.
		scrollView.setFillViewport(true);

		//Cookie初期化
		ADGUtils.Cookies.init(context);

		// Created on every setupWebView() call. loadContent() and adLoaded() use these instances,
		// so they must exist before loading.
		soStorage = new ADGSOStorage(context);
		medibaStorage = new ADGMedibaStorage(context);

		rootLayout.setVisibility(View.VISIBLE);
	}

	//------------------------------------------------------------------------
	// コンテンツ読み込み
	//------------------------------------------------------------------------
	private void loadContent() {
		// Nothing loads without a WebView, and no timeout is started in that case.
		if (webView == null) {
			return;
		}

		//SOStorageの同期を取る
		soStorage.sync("http://d.adserver.example/adsv/v1");
		medibaStorage.sync("http://adc.adnetwork.example");

		adTruthManager.loadAdTruthJS();
		// Both branches end in makePayload(). When the ID lookup is still running, the observer
		// delays the request until it finishes.
		if(ADGUtils.AdID.isFinished()) {
			makePayload();
		} else {
			ADGUtils.AdID.checkProcess(context, new AdIDProcessObserver() {
				@Override
				public void onFinished() {
					makePayload();
				}
			});
		}

		// Cancels any earlier timer, so only one timeout is pending per load attempt.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		// TimerTask runs on the Timer's own thread, so the failure is posted to the handler. After
		// 5000 ms without adLoaded(), this counts as a failed attempt.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoadFailed();
					}
				});
			}
		}, 5000);
	}

	//------------------------------------------------------------------------
	// リクエストクエリを作成
	//------------------------------------------------------------------------
	final String buildRequestQuery(Context context) {
		// Returns null when package lookup or encoding throws.
		String ret = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			// Only appname and appbundle are URL-encoded here. The other values are appended as
			// given.
			String appname = URLEncoder.encode(pm.getApplicationLabel(context.getApplicationInfo()).toString(), "utf-8");
			String appbundle = URLEncoder.encode(context.getPackageName(), "utf-8");
			String appver = packageInfo.versionName;
			StringBuilder sb = new StringBuilder();
			// Result looks like "?posall=SSPLOC&id=<adId>&sdktype=1&…", with parameters in this
			// order. Null or empty values are dropped by extend_request_param.
			extend_request_param(sb, "posall", "SSPLOC");
			extend_request_param(sb, "id", adId);
			extend_request_param(sb, "sdktype", "1");
			extend_request_param(sb, "sdkver", "1.5.2");
			extend_request_param(sb, "appname", appname);
			extend_request_param(sb, "appbundle", appbundle);
			extend_request_param(sb, "appver", appver);
			// The advertising ID is sent only when the user has not opted out and the ID is
			// non-empty.
			if (!ADGUtils.AdID.getAdOptOut()) {
				String adID = ADGUtils.AdID.getAdID();
				if (adID.length() > 0) {
					extend_request_param(sb, "advertising_id", adID);
				}
			}

			String language = Locale.getDefault().getLanguage();
			String locale = Locale.getDefault().toString();
			String timezone = TimeZone.getDefault().getID();

			extend_request_param(sb, "lang", language);
			extend_request_param(sb, "locale", locale);
			extend_request_param(sb, "tz", timezone);

			// Filled by adTruthManager.makePayLoad() before generateCompleted() calls this method.
			String payload = adTruthManager.getPayLoad();
			if (payload.length() > 0) {
				extend_request_param(sb, "payload", payload);
			}
			ret = sb.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static void extend_request_param(StringBuilder sb, String key,
											 String value) {
		// Null or empty values add nothing, and they do not consume the "?" separator.
		if (value == null || value.length() <= 0) {
			return;
		}
		try {
			// The first parameter gets "?" and every later one gets "&", chosen by whether the
			// builder is still empty.
			sb.append(sb.length() == 0 ? "?" : "&");
			sb.append(key).append("=").append(value);
		} catch (Exception e) {
			Log.e("ADG", "exception caught in ADG extend_request_param."
					+ e.getMessage());
		}
	}

	//------------------------------------------------------------------------
	// 失敗時処理
	//------------------------------------------------------------------------
	final void onLoadFailed() {
		// Trace: the first failure sets retryCount to 1 and reloads, the second sets it to 2 and
		// reloads, and the third reports "checkFailed". A reload is skipped when loadState is 1,
		// but the count still rises. Retries call loadContent() directly without re-checking
		// connectivity.
		if (webView != null) {
			webView.stopLoading();
		}
		if (retryCount < 2) {
			retryCount++;
			if (loadState != 1) {
				loadContent();
			}
		} else {
			// Cancels the timer so that no further timeout fires after the final failure.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			if(listener!=null){
				listener.onFailedToReceiveInterstitialAd("checkFailed", ADGConsts.ADGInterstitialADNWID.adg);
			}
		}
	}

	final void makePayload() {
		adTruthManager.makePayLoad(context, new ADGAdTruthManager.AdTruthManagerObserver() {
			@Override
			public void generateCompleted() {
				if (webView != null) {
					// The URL is Targetting.linkHost + Targetting.linkPath + the query, passed
					// through buildURL.
					webView.loadUrl(ADGUtils.Networks.buildURL(Targetting.linkHost + Targetting.linkPath + buildRequestQuery(context)));
				} else {
					// If the WebView is gone by the time the payload completes, this counts as a
					// failed attempt.
					onLoadFailed();
				}
			}
		});
	}

	//------------------------------------------------------------------------
	// JavaScriptインターフェースの実装（ネイティブからHTMLコンテンツを操作する時に使用）
	// このクラス内のPublicメソッドはJavaScriptから呼べる
	//------------------------------------------------------------------------
	class AndroidBridge {
		@JavascriptInterface
		public void adLoaded() {
			// Marks success, so a later onLoadFailed() will not reload the ad.
			loadState = 1;

			// onReceiveInterstitialAd is reported only in interstitial mode; other modes get no
			// receive callback.
			if (interstitialMode == ADGConsts.ADGInterstitialMode.interstitial){
				if(listener!=null){
					listener.onReceiveInterstitialAd(ADGConsts.ADGInterstitialADNWID.adg, "");
				}
			}

			// Stops the 5-second timeout so that a loaded ad is not treated as a failure.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			// Stored state is saved only after a successful load, as the counterpart to the sync
			// in loadContent().
			soStorage.save("http://d.adserver.example/adsv/v1");
			medibaStorage.save("http://adc.adnetwork.example");
		}

		@JavascriptInterface
		public void adClose() {
			//スクロールさせない為の記述
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Turns off scrolling and viewport filling while the ad is closed.
					scrollView.setEnabled(false);
					scrollView.setFillViewport(false);
				}
			});

			if(listener!=null){
				listener.onInterstitialClose(false);
			}
		}

		@JavascriptInterface
		public void adgInterstitalCancel() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Restores scrolling, blanks the page and opens ADGActivity in interstitial
					// state. The listener still receives close with false.
					scrollView.setEnabled(true);
					scrollView.setFillViewport(true);
					webView.clearHistory();
					webView.loadUrl("about:blank");
					statusText = null;
					ADGActivity.state = ADGActivity.ADGINTERSTITIAL;
					Intent intent = new Intent(context, ADGActivity.class);
					context.startActivity(intent);
				}
			});

			if(listener!=null){
				listener.onInterstitialClose(false);
			}
		}

		@JavascriptInterface
		public void appClose() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// dismiss() is overridden to report onInterstitialClose(false), so after this
					// the listener hears true and then false.
					popupWindow.dismiss();
				}
			});

			if(listener!=null){
				listener.onInterstitialClose(true);
			}
		}
	}

	//------------------------------------------------------------------------
	// WebViewClient
	//------------------------------------------------------------------------
	private class ADGWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Popup WebViews share this client, so only errors from the main WebView count as load
			// failures. Each such error both consumes a retry and reports failure immediately.
			loadState = 0;
			if (view.equals(webView)) {
				onLoadFailed();
				if(listener!=null){
					listener.onFailedToReceiveInterstitialAd("Code:" + errorCode + "  description:" + description, ADGConsts.ADGInterstitialADNWID.adg);
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels that load instead of proceeding.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation returns true, so no link ever loads inside the WebView. Valid URLs
			// open either in ADGClickWebView for the two listed addresses or through ACTION_VIEW
			// otherwise. Invalid URLs are ignored.
			String path = url;
			if (URLUtil.isValidUrl(path)) {

				if (url.equals("http://adnetwork.example/sp/privacy/index.html") || url.equals("http://www.optout-partner.example/optout/")) {
					Intent intent = new Intent(context, ADGClickWebView.class);
					intent.putExtra("url", path);
					context.startActivity(intent);
					view.stopLoading();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
					context.startActivity(intent);
					view.stopLoading();
				}

				// Popup WebViews from onCreateWindow exist only to hand off their first URL, so
				// they are destroyed after it opens.
				if (!view.equals(webView)) {
					view.destroy();
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			boolean check = false;
			String title = view.getTitle();
			if (title != null) {
				// A page title containing "404" is treated as not found. For example, "404 Not
				// Found" counts as a failed attempt.
				if (title.indexOf("404") != -1) {
					check = true;
				}
			}
			if (check && view.equals(webView)) {
				onLoadFailed();
				if(listener!=null){
					listener.onFailedToReceiveInterstitialAd("not found", ADGConsts.ADGInterstitialADNWID.adg);
				}
			}
		}
	}

	//------------------------------------------------------------------------
	// WebChromeClient（ログ出力や新規ウィンドウの生成に使用）
	//------------------------------------------------------------------------
	private class ADGWebChromeClient extends WebChromeClient {

		@Override
		@SuppressLint("NewApi")
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.d("ADG", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
			return true;
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Gives the popup this same WebViewClient, so its first navigation goes through
			// shouldOverrideUrlLoading and opens outside this window.
			WebView result = new WebView(view.getContext());
			result.setWebViewClient(new ADGWebViewClient());

			WebView.WebViewTransport webviewTransport = (WebView.WebViewTransport) resultMsg.obj;
			webviewTransport.setWebView(result);
			resultMsg.sendToTarget();
			boolean isSuper = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);

			int version = Build.VERSION.SDK_INT;
			// API 19 always returns true. Other versions return the superclass result.
			if (version == Build.VERSION_CODES.KITKAT) {
				return true;
			} else {
				return isSuper;
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB receives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
	}

	@Override
	public void dismiss() {
		// Every dismissal, including the one triggered by appClose(), reports
		// onInterstitialClose(false).
		super.dismiss();
		if(listener!=null){
			listener.onInterstitialClose(false);
		}
	}

	public void start() {
		// Resets success before loading. With no network, the attempt counts as a failure and uses
		// up a retry.
		loadState = 0;
		if (webView == null) {
			setupWebView();
		}
		if (ADGUtils.Networks.isNetworkConnected(context)) {
			loadContent();
		} else {
			onLoadFailed();
		}
	}
}
