/*
 * Hosts the shopping site in a WebView, with a side drawer menu and a notification badge on the
 * hamburger button. Page requests come in through the launching or new Intent (movePage), through
 * drawer menu clicks (onSideMenuClicked) and through in-page link clicks, which MyWebViewClient
 * routes. Those routes lead to the WebView, to other apps, to a share sheet, or to a background
 * item lookup that records a browse log. The site URLs are built from the domain resource plus an
 * affiliate id taken from DBConnection. HTTP basic-auth challenges for that domain are answered
 * from credentials the WebView has stored, or else from a login dialog whose handler, host and
 * realm are held in fields between the callback and the dialog.
 */
package com.lanretix.auoneshopping.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.ItemInfo;
import com.lanretix.auoneshopping.fragment.DrawerFragment;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;
import com.lanretix.auoneshopping.service.ItemInfoService;
import com.lanretix.auoneshopping.service.MaintenanceException;
import com.lanretix.auoneshopping.service.OperationLogService;
import com.lanretix.auoneshopping.sql.DBConnection;
import com.lanretix.auoneshopping.util.AuthUtils;
import com.sybedor.synapse.kddi.android.library.Synapse;
import com.sybedor.synapse.kddi.android.library.SynapseAnalytics;
import com.sybedor.synapse.kddi.android.library.SynapseNotificationCallback;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single screen of the app: a WebView inside a DrawerLayout. It relies on page-move keys, extra
 * names and dialog ids that it uses but does not declare here.
 */
public class MainActivity extends BaseActivity
{

	/*-----------------------------------------------*/
	/* Static Variables                              */
	/*-----------------------------------------------*/
	private static final int DIALOG_BASIC_AUTH = 1;
	/**
	 * Tag under which the DrawerFragment is added, so that onDrawerOpened can find it again after
	 * the activity is recreated.
	 */
	private static final String TAG_DRAWER_FRAGMENT = "drawer_fragment";
	/**
	 * Intent extra holding a view id string; movePage uses it for the search, history and
	 * information pages and falls back to "00000" when it is absent.
	 */
	public static final String VIEW_ID_KEY = "viewId";
	/**
	 * Links whose scheme and host match this URI are treated as share requests, and the link path
	 * carries the number of the item to share (for example "/123").
	 */
	public static final Uri SHARE_URI = Uri.parse("com.lanretix.auoneshopping://share/123");

	/*-----------------------------------------------*/
	/* Variables                                     */
	/*-----------------------------------------------*/
	private DrawerLayout mDrawerLayout;
	/**
	 * Drawer panel that openDrawer, closeDrawer and isDrawerOpened act on.
	 */
	private FrameLayout mDrawerFrame;
	private FrameLayout mHamburgerButton;
	private FrameLayout mDrawerCloser;

	/**
	 * Single-digit and double-digit badges, on both the hamburger button and the close button; the
	 * notification callback in onResume sets which of them are visible.
	 */
	private FrameLayout mHamburgerButtonBadge;
	private LinearLayout mHamburgerButtonBadgeDouble;
	private FrameLayout mHamburgerCloseButtonBadge;
	private LinearLayout mHamburgerCloseButtonBadgeDouble;

	/**
	 * Badge digit images from R.array.badge_digit; index n is used as the image for digit n.
	 */
	private TypedArray digits;

	private WebView mWebView;
	private WebSettings mWebSettings;
	private MyWebViewClient mMyWebViewClient;
	private MyWebChromeClient mMyWebChromeClient;
	/**
	 * Handler of the pending basic-auth challenge, set in onReceivedHttpAuthRequest and answered
	 * later by the login dialog's buttons.
	 */
	private HttpAuthHandler mBasicAuthHandler;

	private String mBasicAuthHost;
	private String mBasicAuthRealm;
	/**
	 * Site host name read from resources in onCreate; isOpenInternal and the auth callback compare
	 * host names against it.
	 */
	private String DOMAIN;

	/*-----------------------------------------------*/
	/* Activity Life Cycle                           */
	/*-----------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		System.out.println("MainActivity onCreate()");
		super.onCreate(savedInstanceState);
		// DOMAIN must be set before any page loads, because MyWebViewClient compares hosts against
		// it.
		DOMAIN = this.getString(R.string.domain);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.main);
		// Views must be bound before the badge callback in onResume and the drawer methods use
		// these fields.
		setUpViews();
		if(savedInstanceState==null) {
			// Only on a fresh start: after recreation the fragment manager restores the tagged
			// fragment itself, and adding it again would put a second one in the container.
			attachFragment();
		}

		this.setProgressBarVisibility(true);
		this.setProgressBarIndeterminateVisibility(true);
		this.setProgress(0);
		this.setSecondaryProgress(0);
		this.setTitle(R.string.app_name_long);

		mWebView = (WebView) findViewById(R.id.main_webview);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mMyWebChromeClient = new MyWebChromeClient();
		mMyWebViewClient = new MyWebViewClient();
		mWebView.setWebChromeClient(mMyWebChromeClient);
		mWebView.setWebViewClient(mMyWebViewClient);
		// Scale 0 leaves the initial zoom to the WebView's own default.
		mWebView.setInitialScale(0);

		mWebSettings = mWebView.getSettings();
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A custom user agent is set before the first load, so every request, including the first
		// page, carries it.
		mWebSettings.setUserAgentString(buildUserAgentString());
		mWebSettings.setSupportZoom(true);
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setUseWideViewPort(false);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setUseWideViewPort(true);
		// Loads the page the launching Intent asks for, or the home page when it asks for nothing.
		movePage(getIntent());

		// Must come after the first load is queued but before onResume, because
		// CookieSyncManager.getInstance() throws unless createInstance has been called.
		CookieSyncManager.createInstance(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// loadIntentExtraUrl clears the activity's intent after loading it, so a later resume
		// finds null here and does not load the same URL again.
		final Intent mainIntent = this.getIntent();
		if (mainIntent != null) {
			if (mainIntent.getStringExtra(GOODS_DETAIL_URL) != null) {
				loadIntentExtraUrl(mainIntent,GOODS_DETAIL_URL);
			} else if (mainIntent.getStringExtra(CAMPAIGN_URL) != null) {
				loadIntentExtraUrl(mainIntent,CAMPAIGN_URL);
			}
		}

		CookieSyncManager.getInstance().startSync();

		// The count arrives asynchronously. Visibility is chosen first: 10 or more shows the
		// double badge, 1 to 9 the single badge, 0 or less neither. The digit images are then set.
		Synapse.loadUnreadNotification(this, new SynapseNotificationCallback() {
			@Override
			public void onLoadingNotificationFinished(int view_count) {
				if (view_count >= 10) {
					mHamburgerButtonBadgeDouble.setVisibility(View.VISIBLE);
					mHamburgerButtonBadge.setVisibility(View.GONE);
					mHamburgerCloseButtonBadgeDouble.setVisibility(View.VISIBLE);
					mHamburgerCloseButtonBadge.setVisibility(View.GONE);
				} else if (view_count > 0) {
					mHamburgerButtonBadgeDouble.setVisibility(View.GONE);
					mHamburgerButtonBadge.setVisibility(View.VISIBLE);
					mHamburgerCloseButtonBadgeDouble.setVisibility(View.GONE);
					mHamburgerCloseButtonBadge.setVisibility(View.VISIBLE);
				} else {
					mHamburgerButtonBadgeDouble.setVisibility(View.GONE);
					mHamburgerButtonBadge.setVisibility(View.GONE);
					mHamburgerCloseButtonBadgeDouble.setVisibility(View.GONE);
					mHamburgerCloseButtonBadge.setVisibility(View.GONE);
				}

				// Counts of 100 or more show digit 9 in both places. For example, 250 is drawn as
				// 99.
				if (view_count >= 100) {
					Drawable myDrawable = digits.getDrawable(9);
					ImageView image = (ImageView) findViewById(R.id.activity_main_hamburger_button_notification_badge_double_digit10);
					image.setImageDrawable(myDrawable);

					myDrawable = digits.getDrawable(9);
					image = (ImageView) findViewById(R.id.activity_main_hamburger_button_notification_badge_double_digit01);
					image.setImageDrawable(myDrawable);

					myDrawable = digits.getDrawable(9);
					image = (ImageView) findViewById(R.id.activity_main_hamburger_close_button_notification_badge_double_digit10);
					image.setImageDrawable(myDrawable);

					myDrawable = digits.getDrawable(9);
					image = (ImageView) findViewById(R.id.activity_main_hamburger_close_button_notification_badge_double_digit01);
					image.setImageDrawable(myDrawable);
				} else {
					if (view_count >= 10) {
						// Splits the count into tens and units. For 37: 37 % 100 / 10 = 3 and 37 %
						// 10 = 7.
						int num10 = view_count % 100 / 10;
						int num01 = view_count % 10;

						Drawable myDrawable = digits.getDrawable(num10);
						ImageView image = (ImageView) findViewById(R.id.activity_main_hamburger_button_notification_badge_double_digit10);
						image.setImageDrawable(myDrawable);

						myDrawable = digits.getDrawable(num01);
						image = (ImageView) findViewById(R.id.activity_main_hamburger_button_notification_badge_double_digit01);
						image.setImageDrawable(myDrawable);

						myDrawable = digits.getDrawable(num10);
						image = (ImageView) findViewById(R.id.activity_main_hamburger_close_button_notification_badge_double_digit10);
						image.setImageDrawable(myDrawable);

						myDrawable = digits.getDrawable(num01);
						image = (ImageView) findViewById(R.id.activity_main_hamburger_close_button_notification_badge_double_digit01);
						image.setImageDrawable(myDrawable);
					} else {
						if (view_count > 0) {
							// For counts 1 to 9 the count itself is the digit index.
							Drawable myDrawable = digits.getDrawable(view_count);
							ImageView image = (ImageView) findViewById(R.id.activity_main_hamburger_button_notification_badge_digit);
							image.setImageDrawable(myDrawable);

							myDrawable = digits.getDrawable(view_count);
							image = (ImageView) findViewById(R.id.activity_main_hamburger_close_button_notification_badge_digit);
							image.setImageDrawable(myDrawable);
						} else {
							mHamburgerButtonBadgeDouble.setVisibility(View.GONE);
							mHamburgerButtonBadge.setVisibility(View.GONE);
							mHamburgerCloseButtonBadgeDouble.setVisibility(View.GONE);
							mHamburgerCloseButtonBadge.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with startSync in onResume, so cookies sync only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onNewIntent(final Intent newIntent)
	{
		super.onNewIntent(newIntent);
		// Lets an already running instance be sent to a new page without being recreated.
		movePage(newIntent);
	}

	/**
	 * Picks the page from the PAGE_MOVE_KEY extra. The favorite, mypage, cart, point and help
	 * pages always use a fixed view id, while search, history and information use the Intent's
	 * view id. A missing or unmatched key loads the home page.
	 */
	private void movePage(final Intent intent)
	{
		final int key = intent.getIntExtra(PAGE_MOVE_KEY, 0);
		String viewId = intent.getStringExtra(VIEW_ID_KEY);
		if (viewId == null)
		{
			viewId = "00000";
		}
		switch (key)
		{
		case PAGE_MOVE_SEARCH:
			loadUrl(getHttp(R.string.search_url, viewId));
			break;
		case PAGE_MOVE_FAVORITE:
			loadUrl(getHttp(R.string.favorite_url, "03000"));
			break;
		case PAGE_MOVE_HISTORY:
			loadUrl(getHttp(R.string.history_url, viewId));
			break;
		case PAGE_MOVE_MYPAGE:
			loadUrl(getHttp(R.string.mypage_url, "02000"));
			break;
		case PAGE_MOVE_SHOPPING_CART:
			loadUrl(getHttp(R.string.shopping_cart_url, "11000"));
			break;
		case PAGE_MOVE_POINT:
			// The point page is the only one built as an https URL here.
			loadUrl(getHttps(R.string.point_url, "04000"));
			break;
		case PAGE_MOVE_GOODS:
			final String url = intent.getStringExtra(GOODS_DETAIL_URL);
			if (url != null)
			{
				loadUrl(url);
			}
			break;
		case PAGE_MOVE_AHEAD:
			// Moves forward in the WebView history instead of loading a URL; it does nothing when
			// there is no forward entry.
			mWebView.goForward();
			break;
		case PAGE_MOVE_CAMPAIGN:
			final String campaignURL = intent.getStringExtra(CAMPAIGN_URL);
			// A null extra is ignored by loadUrl, so the current page stays.
			loadUrl(campaignURL);
			break;

		case PAGE_MOVE_HELP:
			loadUrl(getHttp(R.string.help_url, "06000"));
			break;

		case PAGE_MOVE_URL:
			final String generalURL = intent.getStringExtra(EXTRA_GENERAL_URL);
			loadUrl(generalURL);
			break;

		case PAGE_OPEN_DATA:
			// The HTML is passed to the WebView as utf-8, so a shift_jis charset declaration
			// inside it is rewritten to match the encoding actually used.
			final String html = intent.getStringExtra(EXTRA_OPEN_DATA).replaceAll("charset=shift_jis", "charset=utf-8");
			final String base = intent.getStringExtra(EXTRA_OPEN_DATA_BASE_URL);
			mWebView.loadDataWithBaseURL(base, html, "text/html", "utf-8", null);
			break;

		case PAGE_MOVE_INFORMATION:
			loadUrl(getHttp(R.string.information_url, viewId));
			break;
		default:
			loadUrl(getHttp(R.string.home_url, "01000"));
		}
		// Removed after use, so reading this same Intent again gives the default key 0 instead of
		// repeating the move.
		intent.removeExtra(PAGE_MOVE_KEY);
	}

	/** 指定されたURLが正規かどうかチェックしてからloadUrlする */
	void loadUrl(String url)
	{
		if (url != null)
		{
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if ("http".equals(scheme) || "https".equals(scheme))
			{
				mWebView.loadUrl(url);
			}
			else
			{
				throw new IllegalArgumentException("不正なスキーマ : " + scheme);
			}
		}
	}

	@Override
	protected void onReloadListener()
	{
		super.onReloadListener();
		// Reloads whatever the WebView is currently showing, including data loaded through
		// loadDataWithBaseURL.
		mWebView.reload();
	}

	/*-----------------------------------------------*/
	/* Dialog Methods                                */
	/*-----------------------------------------------*/
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// onCreateDialog runs only the first time an id is shown, so the title and message come
		// from the host and realm set when the dialog was first created.
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_BASIC_AUTH:
			final LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.basic_auth, null, false);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(mBasicAuthHost)
			.setMessage(mBasicAuthRealm)
			.setView(view)
			.setPositiveButton("LOGIN", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					final EditText idEditText = (EditText) view.findViewById(R.id.basic_auth_id);
					final EditText pwdEditText = (EditText) view.findViewById(R.id.basic_auth_pwd);
					final CharSequence id = idEditText.getText();
					final CharSequence pwd = pwdEditText.getText();
					if (id != null && pwd != null)
					{
						final String idStr = id.toString();
						final String pwdStr = pwd.toString();
						// Stores the pair in the WebView's credential database, so the next
						// challenge for the same host and realm is answered by
						// onReceivedHttpAuthRequest without showing this dialog.
						mWebView.setHttpAuthUsernamePassword(mBasicAuthHost, mBasicAuthRealm, idStr, pwdStr);
						mBasicAuthHandler.proceed(idStr, pwdStr);
					}
					else
					{
						// Each challenge must be either proceeded or cancelled; cancelling lets
						// the WebView finish the request unauthenticated.
						mBasicAuthHandler.cancel();
					}
				}
			}).setNeutralButton("CANCEL", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					mBasicAuthHandler.cancel();
					dismissDialog(DIALOG_BASIC_AUTH);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Back or an outside touch also cancels the pending challenge, so the request
					// is not left waiting.
					mBasicAuthHandler.cancel();
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		new OperationLogService(this).stamp(OperationLogService.OPERATION_LOG_STOP);
		// Clears the form autofill data the WebView has saved, so none is kept once the activity
		// ends.
		WebViewDatabase.getInstance(this).clearFormData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding any items; the menu key is handled in onKeyUp, where it
		// toggles the drawer.
		return true;
	}

	/*-----------------------------------------------*/
	/* Internal Class                                */
	/*-----------------------------------------------*/
	class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(final WebView view, final int newProgress)
		{
			// The WebView reports progress from 0 to 100, while the window progress bar runs from
			// 0 to 10000, so 45 becomes 4500.
			MainActivity.this.setProgress(newProgress * 100);
		}
	}

	class MyWebViewClient extends WebViewClient
	{
		boolean logoutFlag;
		// 内部として扱うホスト名の一覧
		String[] hosts = getResources().getStringArray(R.array.internal_sites);

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url)
		{
			if (url != null)
			{
				if (url.startsWith("control-auoneidsetting://"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						view.getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// 開けるアプリがなければページに留まる
					}
					return true;
				}
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				if ("file".equals(scheme))
				{
					// Returning true stops the WebView from loading any file: URL a page links to.
					return true;
				}
				String host = uri.getHost();
				if (XcsActivity.XCS_URI.getScheme().equals(scheme) && XcsActivity.XCS_URI.getHost().equals(host))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				}
				else if (SHARE_URI.getScheme().equals(scheme) && SHARE_URI.getHost().equals(host))
				{
					sharePage(uri.getPath());
					return true;
				}
				else if (!isOpenInternal(host))
				{
					// Every external host except this one is opened in another app. For this host,
					// only the widget path with an http(s) external_page_url is loaded in the
					// WebView; any other URL on it falls through to default loading.
					if(!"www.facebook.com".equals(host)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// 開けるアプリがなければページに留まる
						}
						return true;
					}
					String path = uri.getPath();
					String liked = uri.getQueryParameter("external_page_url");
					String likedScheme = (liked == null) ? null : Uri.parse(liked).getScheme();
					if ("/connect/connect_to_external_page_widget_loggedin.php".equals(path) && ("http".equals(likedScheme) || "https".equals(likedScheme))) {
						// The URL loaded here is the one carried in the query parameter, not the
						// widget page, and its scheme was checked just above.
						mWebView.loadUrl(liked);
						return true;
					}
				} else if (!"http".equals(scheme) && !"https".equals(scheme))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// 開けるアプリがなければページに留まる
					}
					return true;
				}
			}
			// The default WebViewClient returns false, letting the WebView load the URL itself;
			// that result is returned after the logging below.
			boolean isNormal = super.shouldOverrideUrlLoading(view, url);

			String itemUrl = "http://" + MainActivity.this.getString(R.string.domain) + "/item/(\\d+).*";
			Pattern p = Pattern.compile(itemUrl);
			Matcher m = p.matcher(url);
			if (m.find())
			{
				final int item_id = Integer.parseInt(m.group(1));	// item_id取得

				AsyncTask<Void, Void, ItemInfo> task = new AsyncTask<Void, Void, ItemInfo>() {

					@Override
					protected ItemInfo doInBackground(Void... params) {

						ItemInfoService itemInfoService = new ItemInfoService(getResources());
						try {
							return itemInfoService.getItemInfo(item_id);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (MaintenanceException e) {
							e.printStackTrace();
						} catch (ApiFaultException e) {
							e.printStackTrace();
						}
						// Any failure of the lookup yields null, and the browse is still recorded
						// with no image.
						return null;
					}

					@Override
					protected void onPostExecute(ItemInfo iteminfo) {

						GoodsBrowseLogService service = new GoodsBrowseLogService(MainActivity.this);

						String imageurl = null;

						if (iteminfo != null) {
							// Takes the first image, and only when the list exists, is non-empty
							// and its first entry is non-null.
							if(iteminfo.image_url != null && !iteminfo.image_url.isEmpty() && iteminfo.image_url.get(0) != null) {
								imageurl = iteminfo.image_url.get(0).image;
							}
						}

						service.shown(item_id, imageurl, url);
					}
				};
				task.execute();
			}

			return isNormal;
		}
		
		/**
		 * A null host, such as in a relative or opaque URI, counts as internal, as does the exact
		 * DOMAIN. Any other host is internal if it contains a configured entry anywhere in it, for
		 * example "shop.<entry>".
		 */
		boolean isOpenInternal(String host) {
			if(host == null || DOMAIN.equals(host))return true;
			for(String perm : hosts) {
				if(host.contains(perm)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
		{
			// Only challenges from the site's own host are handled here.
			if (DOMAIN.equals(host)) {
				mBasicAuthHandler = handler;
				mBasicAuthHost = host;
				mBasicAuthRealm = realm;
				// Stored credentials are tried only when the handler allows it; a missing pair, or
				// one of the wrong length, opens the login dialog instead.
				if (mBasicAuthHandler.useHttpAuthUsernamePassword() && view != null)
				{
					final String[] idPwd = view.getHttpAuthUsernamePassword(mBasicAuthHost, mBasicAuthRealm);
					if (idPwd != null && idPwd.length == 2)
					{
						// Retrying with HTTP auth user name and password
						handler.proceed(idPwd[0], idPwd[1]);
					}
					else
					{
						showDialog(DIALOG_BASIC_AUTH);
					}
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// The title-bar spinner is shown from page start until onPageFinished hides it.
			MainActivity.this.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			MainActivity.this.setProgressBarIndeterminateVisibility(false);
		}
	}

	protected String buildUserAgentString() {
		// A throwaway WebView supplies the platform's default agent string. With version 2.0, the
		// result is "<default> <user_agent_string>/2.0"; if the package lookup fails, the version
		// part is left empty.
		WebView webView = new WebView(MainActivity.this);
		String strUA = webView.getSettings().getUserAgentString();

		String user_agent_string = getResources().getString(R.string.user_agent_string);

		String versionName = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		String ua = String.format("%s %s/%s", strUA, user_agent_string, versionName);

		Log.d("MainActivity", ua);

		// Shares the same agent string with AuthUtils, so its requests can send the same value as
		// the WebView.
		AuthUtils.setUserAgent(ua);

		return ua;
	}

	/**
	 * Loads the named extra only when it is non-empty, then clears the activity's intent so the
	 * URL is not loaded again on the next resume.
	 */
	private void loadIntentExtraUrl(final Intent mainIntent,String name) {
		if(null != mainIntent){
			final String url = mainIntent.getStringExtra(name);
			if (url != null && url.length() > 0) {
				loadUrl(url);
				this.setIntent(null);
			}
		}
	}

	static String getHttp(final Context context, final int resId, final String viewId)
	{
		final DBConnection dbConnection = DBConnection.getInstance(context);
		String affId = dbConnection.getAffId(context);
		String affIdVersion = context.getString(R.string.affid_version);
		affId = affId + affIdVersion + viewId;
		return "http://" + context.getString(R.string.domain) + context.getString(resId, affId);
	}

	String getHttp(final int resId, final String viewId)
	{
		return getHttp(this, resId, viewId);
	}
	
	/**
	 * Same as getHttp except for the https prefix.
	 */
	static String getHttps(final Context context, final int resId, final String viewId)
	{
		final DBConnection dbConnection = DBConnection.getInstance(context);
		String affId = dbConnection.getAffId(context);
		String affIdVersion = context.getString(R.string.affid_version);
		affId = affId + affIdVersion + viewId;
		return "https://" + context.getString(R.string.domain) + context.getString(resId, affId);
	}

	String getHttps(final int resId, final String viewId)
	{
		return getHttps(this, resId, viewId);
	}
	
	private final void sharePage(String path) {
		
		// The path must be "/" followed by an int: "/123" gives 123, while "/abc" or an empty path
		// shows an error toast and returns.
		if (!path.startsWith("/")) {
			Toast.makeText(this, "不正なURL : " + path, Toast.LENGTH_LONG).show();
			return;
		}
		
		final int lot_number;
		try {
			lot_number = Integer.parseInt(path.substring(1));
		} catch (NumberFormatException e) {
			Toast.makeText(this, "不正なURL : " + path, Toast.LENGTH_LONG).show();
			return;
		}
		
		AsyncTask<Void, Void, ItemInfo> task = new AsyncTask<Void, Void, ItemInfo>() {

			@Override
			protected ItemInfo doInBackground(Void... params) {
				
				ItemInfoService itemInfoService = new ItemInfoService(getResources());
				try {
					return itemInfoService.getItemInfo(lot_number);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (MaintenanceException e) {
					e.printStackTrace();
				} catch (ApiFaultException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(ItemInfo iteminfo) {
				if (iteminfo != null) {
					// The shared link uses the item's exhibit_id rather than the number taken from
					// the path.
					String shareURL = "http://" + getString(R.string.domain) + getString(R.string.item_url) + iteminfo.exhibit_id;
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareURL);
					intent.putExtra(Intent.EXTRA_SUBJECT, iteminfo.item_title);
					try {
						// The chooser lets the user pick the target app; if none can handle it, a
						// toast is shown instead.
						startActivity(Intent.createChooser(intent, getString(R.string.text_detail_share)));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(MainActivity.this, getString(R.string.text_detail_share_error), Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		task.execute();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean decided = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The menu key opens or closes the drawer.
			toggleDrawer();
			decided = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back closes an open drawer first, then steps back in the page history. Only when
			// neither applies is the key passed to super, which may finish the activity.
			if (isDrawerOpened()) {
				closeDrawer();
				decided = true;
			} else if (mWebView.canGoBack()) {
				mWebView.goBack();
				decided = true;
			}
			break;
		default:
			break;
		}
		return (decided)?decided:super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Called with the id of the clicked drawer item. The top, reload and preference items also
	 * stamp an operation log, and the drawer is closed after every click, including unknown ids.
	 */
	public void onSideMenuClicked(int itemId) {
		OperationLogService service = new OperationLogService(this);
		switch (itemId) {
		case R.id.side_menu_top:
			service.stamp(OperationLogService.OPERATION_LOG_MENU_TOP);
			loadUrl(getHttp(R.string.home_url, "01000"));
			break;
		case R.id.side_menu_search:
			loadUrl(getHttp(R.string.search_url, "00000"));
			break;
		case R.id.side_menu_mypage:
			loadUrl(getHttp(R.string.mypage_url, "02000"));
			break;
		case R.id.side_menu_favorite:
			loadUrl(getHttp(R.string.favorite_url, "03000"));
			break;
		case R.id.side_menu_history:
			loadUrl(getHttp(R.string.history_url, "00000"));
			break;
		case R.id.side_menu_cart:
			loadUrl(getHttp(R.string.shopping_cart_url, "11000"));
			break;
		case R.id.side_menu_reflesh:
			service.stamp(OperationLogService.OPERATION_LOG_OPTION_RELOAD);
			// Goes through onReloadListener, so the base class's reload handling runs as well as
			// the WebView reload.
			this.onReloadListener();
			break;
		case R.id.side_menu_preference:
			service.stamp(OperationLogService.OPERATION_LOG_OPTION_PREFERENCE);
			Intent intent = new Intent(this, PreferenceActivity.class);
			startActivity(intent);
			break;
		case R.id.side_menu_information:
			loadUrl(getHttp(R.string.information_url, "00000"));
			break;
		case R.id.side_menu_help:
			loadUrl(getHttp(R.string.help_url, "06000"));
			break;
		case R.id.side_menu_opensource:
			// Open Source
			showDialog(DIALOG_OPENSOURCE);
			break;
		case R.id.side_menu_privacy:
			// プライバシーポリシー表示
			showDialog(DIALOG_PRIVACY);
			break;
			
		default:
			break;
		}
		closeDrawer();
	}

	
	private void setUpViews() {
		mDrawerLayout = (DrawerLayout)this.findViewById(R.id.activity_main_drawer);
		// When the drawer opens, the tagged DrawerFragment is told to refresh, and an analytics
		// event is tracked through SynapseAnalytics.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DRAWER_FRAGMENT);
				if (fragment != null && fragment instanceof DrawerFragment) {
					((DrawerFragment) fragment).onDrawerOpened();
				}
				SynapseAnalytics.trackSideMenuOpenedEvent(MainActivity.this);
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {}
		});
		mDrawerFrame = (FrameLayout)findViewById(R.id.activity_main_drawer_container);
		mHamburgerButton = (FrameLayout)this.findViewById(R.id.activity_main_hamburger_button);
		mHamburgerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleDrawer();
			}
		});
		mDrawerCloser = (FrameLayout)this.findViewById(R.id.activity_main_drawer_drawer_closer);
		mDrawerCloser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isDrawerOpened()) {
					closeDrawer();
				}
			}
		});

		mHamburgerButtonBadge = (FrameLayout)this.findViewById(R.id.activity_main_hamburger_button_notification_badge);
		mHamburgerButtonBadgeDouble = (LinearLayout)this.findViewById(R.id.activity_main_hamburger_button_notification_badge_double);

		mHamburgerCloseButtonBadge = (FrameLayout)this.findViewById(R.id.activity_main_hamburger_close_button_notification_badge);
		mHamburgerCloseButtonBadgeDouble = (LinearLayout)this.findViewById(R.id.activity_main_hamburger_close_button_notification_badge_double);

		// A TypedArray is loaded once here and read by the badge callback each time onResume runs.
		digits = getResources().obtainTypedArray(R.array.badge_digit);
	}
	
	private void attachFragment() {
		// replace, with the tag, is what lets onDrawerOpened find this fragment later with
		// findFragmentByTag.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.activity_main_drawer_fragment_container, DrawerFragment.newInstance(), TAG_DRAWER_FRAGMENT)
			.commit();
	}

	private void openDrawer() {
		mDrawerLayout.openDrawer(mDrawerFrame);
	}
	
	private void closeDrawer() {
		mDrawerLayout.closeDrawer(mDrawerFrame);
	}

	private boolean isDrawerOpened() {
		return mDrawerLayout.isDrawerOpen(mDrawerFrame);
	}

	/**
	 * Used by both the hamburger button and the menu key, so the two behave the same.
	 */
	private void toggleDrawer() {
		if (isDrawerOpened()) {
			closeDrawer();
		} else {
			openDrawer();
		}
	}
	
}
