/*
 * Base activity shared by the app's screens, supplying the common option menu and the managed
 * dialogs. A menu selection stamps an OperationLogService code, then either starts MainActivity
 * with a PAGE_MOVE_* code, opens the history or preference screen, or shows a dialog. Dialogs are
 * built in onCreateDialog by ID. The load spinner is tracked by showingProgressDialog so that show
 * and dismiss calls pair up. The network and server error dialogs close that spinner before they
 * appear, and subclasses can react to the reload item by overriding onReloadListener.
 */
package com.lanretix.auoneshopping.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.service.OperationLogService;

/**
 * すべてのActivityの基底クラス<br>
 * ・共通メニュー<br>
 * ・ダイアログ<br>
 */
public class BaseActivity extends FragmentActivity {

    // 本アプリ内から表示するURL
    public static final String EXTRA_GENERAL_URL = "general_url";
    // 内部ブラウザから開く
    public static final String EXTRA_OPEN_DATA = "open_data";
    // uriの先頭部分のみを渡す場合
    public static final String EXTRA_OPEN_DATA_BASE_URL = "open_data_base_url";

    // ページ遷移Key
    public static final String PAGE_MOVE_KEY = "PAGE_MOVE_KEY";
    /**
     * Values for the PAGE_MOVE_KEY int extra, each naming the page MainActivity should show. They
     * must stay distinct because a single int carries the choice.
     */
    public static final int PAGE_MOVE_TOP = 1;
    public static final int PAGE_MOVE_SEARCH = 2;
    public static final int PAGE_MOVE_FAVORITE = 3;
    public static final int PAGE_MOVE_HISTORY = 4;
    public static final int PAGE_MOVE_MYPAGE = 5;
    public static final int PAGE_MOVE_SHOPPING_CART = 6;
    public static final int PAGE_MOVE_POINT = 7;
    public static final int PAGE_MOVE_GOODS = 8;
    public static final int PAGE_MOVE_AHEAD = 9;
    public static final int PAGE_MOVE_CAMPAIGN = 10;
    public static final int PAGE_MOVE_HELP = 11;
    public static final int PAGE_MOVE_URL = 12;
    public static final int PAGE_OPEN_DATA = 13;
    public static final int PAGE_MOVE_INFORMATION = 14;
    // キャンペーンURL
    public static final String CAMPAIGN_URL = "CAMPAIGN_URL";

    // 商品詳細画面に必要なIntent
    public static final String GOODS_DETAIL_URL = "GOODS_DETAIL_URL";
    public static final String GOODS_KEY = "GOODS_KEY";

    // 不正な商品IDの値
    public static final int INVALID_GOODS_ID = -1;

	/**
	 * Records whether this activity has requested DIALOG_LOAD_PROGRESS. Repeated
	 * showProgressDialog calls therefore open only one spinner, and dismissProgressDialog skips
	 * dismissDialog when nothing was shown.
	 */
	private boolean showingProgressDialog = false;

    // ダイアログ
    public static final int DIALOG_INTERNAL_HELP = 1024;
    /**
     * Dialog IDs handled by onCreateDialog. They must differ from each other and from
     * DIALOG_OPENSOURCE and DIALOG_PRIVACY, because the switch picks the builder by ID alone.
     */
    public static final int DIALOG_NETWORK_ERROR = 1025;
    public static final int DIALOG_SERVER_ERROR = 1026;
    // サーバーエラーダイアログに表示するメッセージ
    private String errorMessage;
    public static final int DIALOG_LOAD_PROGRESS = 1027;

    /* External ダイアログ */
    // オープンソースライセンス
    public static final int DIALOG_OPENSOURCE = 2001;
    // プライバシーポリシー
    public static final int DIALOG_PRIVACY = 2002;

	//--------------------------------------------
    //  menu option
    //--------------------------------------------	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every subclass gets this same option menu unless it overrides the method.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu_native, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The superclass result is returned unchanged, even for items handled below, rather than a
		// fixed true.
		boolean ret = super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
        // A new OperationLogService is built on each selection. Every navigation and reload branch
        // stamps its code before acting; the privacy and license items log nothing.
        OperationLogService logService = new OperationLogService(this);

		switch(itemId) {
		case R.id.option_menu_top: // ショッピングトップ画面
            logService.stamp(OperationLogService.OPERATION_LOG_MENU_TOP);
			// Most page choices start MainActivity with a PAGE_MOVE_* code. Only history and
			// preferences have activities of their own.
			Intent top_intent = new Intent(BaseActivity.this, MainActivity.class);
			// TOP画面を表示させる
	        top_intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_TOP);
			startActivity(top_intent);
			break;
        case R.id.option_menu_history: // 履歴画面表示
            logService.stamp(OperationLogService.OPERATION_LOG_VIEW_HISTORY);
            Intent history_intent = new Intent(this, HistoryActivity.class);
            startActivity(history_intent);
            break;
		case R.id.option_menu_preference:// メニュー画面
            logService.stamp(OperationLogService.OPERATION_LOG_OPTION_PREFERENCE);
			Intent menu_intent = new Intent(BaseActivity.this, PreferenceActivity.class);
			startActivity(menu_intent);
			break;
		case R.id.option_menu_shopping_cart:// ショッピングカート
            logService.stamp(OperationLogService.OPERATION_LOG_OPTION_SHOPPING_CART);
			Intent cart_intent = new Intent(BaseActivity.this, MainActivity.class);
			// ショッピングカート選択
	        cart_intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_SHOPPING_CART);
            // The "viewId" extra is added only for the cart page; no other branch sets it.
            cart_intent.putExtra("viewId", "11000");
			startActivity(cart_intent);
			break;
		case R.id.option_menu_mypage: // マイページ
            logService.stamp(OperationLogService.OPERATION_LOG_OPTION_MYPAGE);
			Intent mypage_intent = new Intent(BaseActivity.this, MainActivity.class);
			// マイページ選択
	        mypage_intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_MYPAGE);
			startActivity(mypage_intent);
			break;
		case R.id.option_menu_favorite: // お気に入り
            logService.stamp(OperationLogService.OPERATION_LOG_MENU_FAVORITE);
			Intent fav_intent = new Intent(BaseActivity.this, MainActivity.class);
			// お気に入り選択
	        fav_intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_FAVORITE);
			startActivity(fav_intent);
			break;
		case R.id.option_menu_point: // ポイントサービス
            logService.stamp(OperationLogService.OPERATION_LOG_OPTION_POINT);
			Intent point_intent = new Intent(BaseActivity.this, MainActivity.class);
	        point_intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_POINT);
			startActivity(point_intent);
			break;
		case R.id.option_menu_information: // お知らせ
            logService.stamp(OperationLogService.OPERATION_LOG_MENU_INFO);
			Intent information_intent = new Intent(BaseActivity.this, MainActivity.class);
	        information_intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_INFORMATION);
			startActivity(information_intent);
			break;
		case R.id.option_menu_help: // ヘルプ
            logService.stamp(OperationLogService.OPERATION_LOG_OPTION_HELP);
			Intent help_intent = new Intent(BaseActivity.this, MainActivity.class);
			help_intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_HELP);
			startActivity(help_intent);
			break;
		case R.id.option_menu_reload: // リロード
            logService.stamp(OperationLogService.OPERATION_LOG_OPTION_RELOAD);
			// Reload delegates to onReloadListener, which does nothing in this class.
			onReloadListener();
			break;
		case R.id.option_menu_privacy: // プライバシーポリシー
			// showDialog reaches onCreateDialog the first time an ID is used.
			showDialog(DIALOG_PRIVACY);
			break;
		case R.id.option_menu_opensource: // オープンソースライセンス
			showDialog(DIALOG_OPENSOURCE);
			break;
		default:
			break;
		}
		
		return ret;
	}	
	
	//--------------------------------------------
    //  dialog
    //--------------------------------------------	

	@Override
	protected Dialog onCreateDialog(int id) {
		
		// An ID matching no case returns null.
		Dialog dialog = null;
		
		switch (id) {

		case DIALOG_INTERNAL_HELP:		// ヘルプ
            dialog = createAlertDialog(this, id);
			break;
		case DIALOG_NETWORK_ERROR:		// ネットワークエラー
            // The spinner is closed before the error dialog is built, so both are never shown
            // together.
            dismissProgressDialog();
            dialog = createAlertDialog(this, id);
            // showDialog builds this dialog once and only shows it again later, so each later
            // show closes the spinner too.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dismissProgressDialog();
                }
            });
			break;

		case DIALOG_SERVER_ERROR:			// サーバーエラー
            dismissProgressDialog();
			// This branch builds the dialog and shows it at once with show(), using the
			// errorMessage field set by showErrorDialog. The dialog it returns is already visible.
			dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.text_alert_error_title)
            .setMessage(errorMessage)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
				}
			})
			.show();
			break;

		case DIALOG_LOAD_PROGRESS:  // ロード中ダイアログ
			// The spinner is cancelable, so the user can close it with Back.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage(getString(R.string.text_load_progress_dialpg));
			progress.setCancelable(true);
			dialog = progress;
			break;
            
		case DIALOG_OPENSOURCE:		// オープンソースライセンス
			dialog = createOpensourceLicenseDialog();
			break;

		case DIALOG_PRIVACY:		// プライバシーポリシー
			dialog = createPrivacyDialog();
			break;
	    }
		return dialog;
	}
	
    public void showProgressDialog() {
        // loading_flag が有効な場合のみ表示する
        if(getResources().getBoolean(R.bool.loading_flag)) {
            if (!showingProgressDialog) {
                // The flag is set after showDialog, so a second call before dismiss is ignored.
                showDialog(DIALOG_LOAD_PROGRESS);
                showingProgressDialog = true;
            }
        }
    }

    public void dismissProgressDialog() {
        // loading_flag が有効な場合のみ閉じる
        if(getResources().getBoolean(R.bool.loading_flag)) {
            try{
                    if (showingProgressDialog){
                        // The flag is cleared only after dismissDialog returns normally. If it
                        // throws, the catch leaves the flag as it was.
                        dismissDialog(DIALOG_LOAD_PROGRESS);
                        showingProgressDialog = false;
                    }
            }catch(IllegalArgumentException e){
                // an attempt was made to dismiss a dialog that was not active before.
                // This can happen if the activity is destroyed before this dialog closes.
                // This is not a problem.
            }
        }
    }

    public void showErrorDialog(String errorMessage) {
        // The message is stored in a field because the DIALOG_SERVER_ERROR branch reads it from
        // there instead of taking a parameter.
        this.errorMessage = errorMessage;
        // onCreateDialog is called directly, not through showDialog, so each call builds and shows
        // a fresh dialog with the current message.
        onCreateDialog(DIALOG_SERVER_ERROR);
    }

	/**
	 * Hook for the reload menu item that subclasses override to refresh their content.
	 */
	protected void onReloadListener(){
		// デフォルトでは何もしない
		return;
	}
	
    /**
     * Static and taking a Context, so any class in this package can build these two dialogs. Any
     * other ID returns null.
     */
    static Dialog createAlertDialog(final Context ctx, int id) {
		AlertDialog alertDialog = null;
		switch (id) {
		case DIALOG_INTERNAL_HELP:
			View helpView = LayoutInflater.from(ctx).inflate(R.layout.dialog_internal_help, null, false);
            // Both builders end in show(), so the returned dialog is already on screen.
            alertDialog = new AlertDialog.Builder(ctx)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.label_internal_help_title)
			.setView(helpView)
			.setPositiveButton(R.string.label_internal_help_positive_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
				}
			})
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	                dialog.dismiss();
				}
			})
			.show();
			break;
		case DIALOG_NETWORK_ERROR:			
            alertDialog = new AlertDialog.Builder(ctx)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.text_alert_network_error_title)
			.setMessage(R.string.text_alert_network_error)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Pressing OK also finishes the host only when it is a TopActivity. Other
				// activities stay open after the dialog closes.
				if (ctx instanceof TopActivity) {
					((Activity) ctx).finish();
				}
            }
            })
			.show();
			break;
		}
        return alertDialog;
    }

    /**
     * オープンソースライセンスダイアログ
     * @return
     */
    protected Dialog createOpensourceLicenseDialog() {

    	LayoutInflater inflater = LayoutInflater.from(this);
		View licenseView = inflater.inflate(R.layout.dialog_opensource, null, false);
		// The dialog_opensource layout must contain this link view, or the listener call below
		// fails on a missing view.
		TextView link =(TextView)licenseView.findViewById(R.id.label_dialog_opensource_link);
        //-- クリックにリスナーを適用
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apache Licenseへ遷移する
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.apache.org/licenses/"));
                startActivity(intent);
            }
        });

        //-- 下線を設定
        final String target = getString(R.string.label_dialog_opensource_text2);
        Spannable text = Spannable.Factory.getInstance().newSpannable(target);
        CharacterStyle cs = new UnderlineSpan();
        text.setSpan(cs, 1, target.length(), text.getSpanFlags(cs));
        link.setText(text, TextView.BufferType.SPANNABLE);

        // Shown immediately and returned already visible, like the other builders in this class.
        Dialog dialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.label_dialog_opensource_title)
		.setView(licenseView)
	    .setCancelable(true)
		.show();
	    return dialog;
    }

    /**
     * プライバシーポリシーダイアログ
     * @return
     */
    protected Dialog createPrivacyDialog() {

    	LayoutInflater inflater = LayoutInflater.from(this);
		View privacyView = inflater.inflate(R.layout.dialog_privacy, null, false);
		// Same pattern as the license dialog: the link view comes from the dialog_privacy layout
		// and opens its page through ACTION_VIEW.
		TextView link =(TextView)privacyView.findViewById(R.id.label_dialog_privacy_link);
        //-- クリックにリスナーを適用
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //プライバシーポリシーへ遷移する
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.policy.example/app-policy/android/app-policy.html"));
                startActivity(intent);
            }
        });

        //-- 下線を設定
        final String target = getString(R.string.label_dialog_privacy_text2);
        Spannable text = Spannable.Factory.getInstance().newSpannable(target);
        CharacterStyle cs = new UnderlineSpan();
        text.setSpan(cs, 1, target.length(), text.getSpanFlags(cs));
        link.setText(text, TextView.BufferType.SPANNABLE);

        // Cancelable, so Back dismisses the dialog without any button.
        Dialog dialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.label_dialog_privacy_title)
		.setView(privacyView)
	    .setCancelable(true)
		.show();

	   return dialog;
    }
    
}
