/*
 * Shows the app's settings screen from an XML preference resource and wires three of its entries.
 * The notification method list keeps its summary in step with the chosen value and stamps an
 * operation log when the choice changes. A change of notification time is passed to
 * CampaignService, and confirming the history entry's dialog clears the goods browse log. The
 * options menu opens the matching MainActivity page, this screen or the history list, stamping a
 * log for every entry but one. onCreateDialog builds only the shared internal help dialog.
 */
package com.lanretix.auoneshopping.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.service.CampaignService;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;
import com.lanretix.auoneshopping.service.OperationLogService;

import jp.co.belvirio.android.util.preference.NormalDialogPreference;

public class PreferenceActivity extends android.preference.PreferenceActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference);

        setTitle(R.string.app_name_long);
        addPreferencesFromResource(R.xml.prefererence);

        // 通知方法設定のsummary更新

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        final CharSequence notificationMethodKey = getText(R.string.key_preference_notification_method);
        ListPreference formatListPreference = (ListPreference)findPreference(notificationMethodKey);

        // The first summary is the saved value, or the default label when nothing is saved yet.
        String notificationMethodDefaultValue = preferences.getString(notificationMethodKey.toString(),
                getString(R.string.label_preference_notification_method_defaultValue));
        formatListPreference.setSummary(notificationMethodDefaultValue);
        formatListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary follows the new value even when it did not change. The listener runs
                // before the new value is stored, so the preferences read below still hold the old
                // value to compare against.
                changeSummary(preference, newValue);

                // 変更前
                String oldValue = preferences.getString(
                        preference.getKey(),
                        getString(R.string.label_preference_notification_method_defaultValue));
                // 変更後と異なる場合
                if (!oldValue.equals(newValue)) {

                    // 項目(いずれか)
                    String itemParam1 = getText(R.string.label_preference_notification_method_item_no_action).toString();
                    // The new value is matched against the three item labels in order; a value
                    // matching none of them stamps no log.
                    String itemParam2 = getText(R.string.label_preference_notification_method_item_notification_bar).toString();
                    String itemParam3 = getText(R.string.label_preference_notification_method_item_voice).toString();

                    // 設定変更操作ログを行う
                    OperationLogService operationLogService = new OperationLogService(
                            getApplicationContext());
                    // 項目（変更後）が項目１の場合
                    if(itemParam1.equals(newValue)){
                        // 項目（変更後）を指定する
                        operationLogService.stamp(OperationLogService.OPERATION_LOG_PREFERENCE_CHANGE_NOTIFICATION_METHOD_OFF);
                    } else if (itemParam2.equals(newValue)) {
                        // 項目（変更後）が項目２の場合
                        operationLogService.stamp(OperationLogService.OPERATION_LOG_PREFERENCE_CHANGE_NOTIFICATION_METHOD_STATUS_BAR);
                    } else if (itemParam3.equals(newValue)) {
                        // 項目（変更後）が項目３の場合
                        operationLogService.stamp(OperationLogService.OPERATION_LOG_PREFERENCE_CHANGE_NOTIFICATION_METHOD_VOICE);
                    }
                }
                // Returning true lets the new value be saved.
                return true;
            }
        });

        // 通知時刻の変更でキャンペーン通知の予約を更新する
        findPreference(getText(R.string.key_preference_notification_time)).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the value is stored, so the new time is handed over
                // directly as text.
                new CampaignService(getApplicationContext()).notifyPreferenceChanged(newValue.toString());
                return true;
            }
        });

        final CharSequence historyRemoveKey = getText(R.string.key_preference_history);
        NormalDialogPreference historyRemove = (NormalDialogPreference)findPreference(historyRemoveKey);

        // Only the positive button acts; the negative one leaves the history as it is.
        historyRemove.setOnDialogPreferenceListener(new NormalDialogPreference.OnDialogPreferenceListener() {
            @Override
            public void onPositive() {
                GoodsBrowseLogService service = new GoodsBrowseLogService(PreferenceActivity.this);
                service.clear();
            }

            @Override
            public void onNegative() {
            }
        });

    }

    /**
     * A null value leaves the summary unchanged; any other value must be a CharSequence, as the
     * list's string values are.
     */
    private void changeSummary(Preference preference, Object newValue) {
        if (newValue != null) {
            preference.setSummary((CharSequence)newValue);
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated here; returning true lets the menu be shown.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The base result is returned unchanged whichever branch runs; the switch only adds a log
	    // stamp and a navigation.
	    boolean ret = super.onOptionsItemSelected(item);
	    int itemId = item.getItemId();

        OperationLogService operationLogService = new OperationLogService(this);

        Intent intent;
        switch (itemId) {
        case R.id.option_menu_top:
            // TopページをWebViewで表示する
            operationLogService.stamp(OperationLogService.OPERATION_LOG_MENU_TOP);
            // The MainActivity branches differ only in the page-move value, which tells
            // MainActivity which page to open.
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_TOP);
            startActivity(intent);
            break;
        case R.id.option_menu_preference:
            // 「設定」ボタンタップの操作ログ（20206）を行う
            operationLogService.stamp(OperationLogService.OPERATION_LOG_OPTION_PREFERENCE);
            // 「設定」ボタンタップ時はこの処理
            intent = new Intent(this, PreferenceActivity.class);
            startActivity(intent);
            break;
        case R.id.option_menu_shopping_cart:
            // 「カート」ボタンタップの操作ログ（20207）を行う
            operationLogService.stamp(OperationLogService.OPERATION_LOG_OPTION_SHOPPING_CART);
            // 「カート」ボタンタップ時はこの処理
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_SHOPPING_CART);
            startActivity(intent);
            break;
        case R.id.option_menu_help:
            // 「Help」ボタンタップの操作ログ（20209）を行う
            operationLogService.stamp(OperationLogService.OPERATION_LOG_OPTION_HELP);
            // 「Help」ボタンタップ時はこの処理
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_HELP);
            startActivity(intent);
            break;
        case R.id.option_menu_point:
            // 「マイポイント」ボタンタップの操作ログ（20208）を行う
            operationLogService.stamp(OperationLogService.OPERATION_LOG_OPTION_POINT);
            // 「マイポイント」ボタンタップ時はこの処理
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_POINT);
            startActivity(intent);
            break;
        case R.id.option_menu_favorite:
            // 「気になる」ボタンタップの操作ログ（20307）を行う
            operationLogService.stamp(OperationLogService.OPERATION_LOG_MENU_FAVORITE);
            // 「気になる」ボタンタップ時はこの処理
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_FAVORITE);
            startActivity(intent);
            break;
        case R.id.option_menu_mypage:
            // 「マイページ」ボタンタップの操作ログ（20201）を行う
            operationLogService.stamp(OperationLogService.OPERATION_LOG_OPTION_MYPAGE);
            // 「マイページ」ボタンタップ時はこの処理
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_MYPAGE);
            startActivity(intent);
            break;
        case R.id.option_menu_information:
            // 「お知らせ」ボタンタップ時はこの処理
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_INFORMATION);
            startActivity(intent);
            break;
        case R.id.option_menu_history:
            // 「閲覧履歴」ボタンタップの操作ログ（20302）を行う
            operationLogService.stamp(OperationLogService.OPERATION_LOG_MENU_HISTORY);
            // 「閲覧履歴」ボタンタップ時はこの処理
            intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
            break;
        // Unknown item ids get only the base handling.
        default:
            break;
        }
        return ret;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than DIALOG_INTERNAL_HELP yields null.
        Dialog dialog = null;
        switch (id) {
        case BaseActivity.DIALOG_INTERNAL_HELP:
            dialog = BaseActivity.createAlertDialog(this, id);
            break;
        default:
            break;
        }

        return dialog;
    }
}
