/*
 * Runs the first-launch consent steps and then hands off to SplashActivity. onCreate reads stored
 * flags from the default SharedPreferences, and initDialog picks the next step: the permissions
 * dialog, then terms of use, then push notification, or straight to the splash screen when nothing
 * is left to ask. Each confirm handler saves its flag and calls showDialogFragment for the next
 * dialog. The permissions and terms dialogs finish the activity on deny or cancel; both buttons of
 * the push dialog save a notification method and continue to the splash screen, while cancelling
 * it only finishes. Any "start_intent" extra the activity receives is carried on to the splash
 * intent.
 */
package com.lanretix.auoneshopping.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.service.OperationLogService;

import jp.co.belvirio.android.util.widget.AppSecurityPermissionsWrapper;

/**
 *
 * 初期化処理を行います。
 *
 */
public final class InitializedActivity extends Activity {

    /**
     * Dialog ids that showDialogFragment and createDialogFragment switch on.
     */
    private static final int DIALOG_USES_PERMISSIONS = 1;
    private static final int DIALOG_TERMS_OF_USE = 2;
    private static final int DIALOG_USES_PUSH_NOTIFY = 3;

    /**
     * Target screen; rebuilt in onNewIntent so it carries the latest start_intent.
     */
    private Intent mSplashIntent;
    /**
     * Cached instances, so asking for the same dialog again reuses one fragment.
     */
    TermsOfUseDialogFragment termsOfUseDialogFragment;
    UsesPermissionsDialogFragment usesPermissionsDialogFragment;
    UsesPushNotifyDialogFlagment usesPushNotifyDialogFlagment;
    /**
     * Inflated once in onCreate and read directly by UsesPushNotifyDialogFlagment as its content
     * view.
     */
    private View mDialogUsesPushNotify;
    /**
     * Every dialog is shown under this one tag; UsesPermissionsDialogFragment looks it up to
     * dismiss a copy that is already showing.
     */
    static final String TAG = "dialog";
    /**
     * Preference keys for the three stored consent flags, read from string resources in onCreate.
     */
    private String mTermsOfUseKey;
    private String mUsesPermissionsKey;
    private String mUsesPushNotify;
    private SharedPreferences mPreferences;
    private LayoutInflater mLayoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 遷移先
        mSplashIntent = new Intent(InitializedActivity.this, SplashActivity.class);
        Intent intent = getIntent();
        if(intent != null) {
            // The original launch intent, if any, is forwarded so the splash screen can continue
            // to it.
            Parcelable startIntent = intent.getParcelableExtra("start_intent");
            if (startIntent != null) {
                mSplashIntent.putExtra("start_intent", startIntent);
            }
        }
        // LayoutInflaterの取得
        mLayoutInflater = LayoutInflater.from(InitializedActivity.this);
        // Preferenceオブジェクト取得
        mPreferences = PreferenceManager.getDefaultSharedPreferences(InitializedActivity.this);
        // パーミッション利用同意確認フラグの永続化データ項目
        mUsesPermissionsKey = this.getString(R.string.key_preference_init_confirmed_uses_permissions);
        // 利用規約確認フラグの永続化データ項目
        mTermsOfUseKey  = this.getString(R.string.key_preference_init_confirmed_terms_of_use);

        // プッシュ同意ダイアログのレイアウト
        mDialogUsesPushNotify =       mLayoutInflater.inflate(R.layout.dialog_push_use, null, false);
        // Key of the flag meaning the push question has been answered; both push buttons set it to
        // true.
        mUsesPushNotify = getString(R.string.key_preference_init_confirmed_uses_push_notify);


          //　回転時のdialog初期化を行わない
          boolean dialogInited = false;
          // Set to true by onSaveInstanceState. After a rotation initDialog is skipped, because
          // FragmentManager restores the dialog that was showing.
          if (savedInstanceState != null) {
              dialogInited = savedInstanceState.getBoolean("dialogInit");
          }
          if (!dialogInited) {
              // ダイアログのの初期化設定を行う
              initDialog();
          }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any saved state means the dialog flow has already been started.
        outState.putBoolean("dialogInit", true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The push dialog's createIntent reads start_intent from getIntent().
        setIntent(intent);
        // 遷移先
        mSplashIntent = new Intent(InitializedActivity.this, SplashActivity.class);
        if(intent != null) {
            Parcelable startIntent = intent.getParcelableExtra("start_intent");
            if (startIntent != null) {
                mSplashIntent.putExtra("start_intent", startIntent);
            }
        }
    }

    /**
     * ダイアログの初期化を行う。
     *
     */
    protected void initDialog() {

        // Both flags default to false, so a fresh install starts with the permissions dialog.
        boolean confirmedPermissions = mPreferences.getBoolean(mUsesPermissionsKey, false);
        boolean confirmedTermOfServiceWindow = mPreferences.getBoolean(mTermsOfUseKey, false);

        // 通知方法の設定値
        SharedPreferences notificationPreferences = PreferenceManager.getDefaultSharedPreferences(InitializedActivity.this);
        String notificationMethodKey =this.getText(R.string.key_preference_notification_method).toString();
        // With no stored value, the default method label from resources is used.
        String notificationMethod = notificationPreferences.getString(notificationMethodKey,getString(R.string.label_preference_notification_method_defaultValue));
        String noActionLabel = this.getText(R.string.label_preference_notification_method_item_no_action).toString();

        // Once both are confirmed, the push step follows; a missing permission consent is asked
        // first, and otherwise only the terms are left.
        if (confirmedPermissions && confirmedTermOfServiceWindow) {
            // プッシュ通知利用確認ダイアログ表示
            boolean isNotPushNotifying = mPreferences.getBoolean(mUsesPushNotify, false);
            // Example: both consents stored, push flag false, method set to the notification bar
            // label gives the push dialog. A push flag of true or a method equal to the no-action
            // label goes straight to the splash screen.
            if(isNotPushNotifying == false && !notificationMethod.equals(noActionLabel)){
                showDialogFragment(DIALOG_USES_PUSH_NOTIFY);
            } else {
                // Finishing removes this screen from the back stack, so back does not return to
                // it.
                startActivity(mSplashIntent);
                finish();
            }
        // パーミッション利用同意確認ダイアログ表示
        } else if (!confirmedPermissions) {
            showDialogFragment(DIALOG_USES_PERMISSIONS);
        // 利用規約同意確認ダイアログ表示
        } else {
            showDialogFragment(DIALOG_TERMS_OF_USE);
        }
    }


    /**
     * An unknown id yields null and nothing is shown. A finishing activity shows no dialog, for
     * example after a deny handler has called finish.
     */
    void showDialogFragment(int id) {
        FragmentManager fm = getFragmentManager();
        DialogFragment dialogFragment = createDialogFragment(id);
        if ((dialogFragment != null) && (!isFinishing())) {
            dialogFragment.show(fm, TAG);
        }
    }

    /**
     * Creates the fragment on first use for each id and caches it in the matching field.
     */
    DialogFragment createDialogFragment(int id) {
        DialogFragment dialog = null;
        switch (id) {
        case DIALOG_USES_PERMISSIONS:
            if (usesPermissionsDialogFragment != null) {
                dialog = usesPermissionsDialogFragment;
            } else {
                dialog = new UsesPermissionsDialogFragment();
                usesPermissionsDialogFragment = (UsesPermissionsDialogFragment)dialog;
            }
            break;
        case DIALOG_TERMS_OF_USE:
            if (termsOfUseDialogFragment != null) {
                dialog = termsOfUseDialogFragment;
            } else {
                dialog = new TermsOfUseDialogFragment();
                termsOfUseDialogFragment = (TermsOfUseDialogFragment)dialog;
            }
            break;
        case DIALOG_USES_PUSH_NOTIFY:
            if (usesPushNotifyDialogFlagment != null) {
                dialog = usesPushNotifyDialogFlagment;
            } else {
                dialog = new UsesPushNotifyDialogFlagment();
                usesPushNotifyDialogFlagment = (UsesPushNotifyDialogFlagment)dialog;
            }
            break;
        default:
            break;
        }
        return dialog;
    }

     /**
      * Terms-of-use dialog. Confirming saves the flag and shows the push dialog; the negative
      * button, back and outside taps all finish the activity.
      */
     public static class TermsOfUseDialogFragment extends DialogFragment {
        View mDialogTermsOfUse;
        private ConfirmTermsOfUse mConfirmTermsOfUse = new ConfirmTermsOfUse();
        private DenyTermOfUse mDenyTermOfUse = new DenyTermOfUse();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast requires the host to be InitializedActivity.
            final InitializedActivity initialized = (InitializedActivity)getActivity();
            mDialogTermsOfUse = LayoutInflater.from(initialized).inflate(R.layout.dialog_terms_of_use, null, false);
            return new AlertDialog.Builder(initialized)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.label_init_terms_of_use_title)
                                        .setView(mDialogTermsOfUse)
                                        .setPositiveButton(R.string.label_init_terms_of_use_positive_button, mConfirmTermsOfUse)
                                        .setNegativeButton(R.string.label_init_terms_of_use_negative_button, mDenyTermOfUse)
                                        .setCancelable(true)
                                        .create();
        }

        /**
         * Cancelling (back key or outside tap) is handled the same as pressing the negative
         * button.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            mDenyTermOfUse.onCancel(dialog);
        }

        class DenyTermOfUse implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        }

        class ConfirmTermsOfUse implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final InitializedActivity activity = (InitializedActivity)getActivity();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                String key = getString(R.string.key_preference_init_confirmed_terms_of_use);
                // commit writes synchronously, so the flag is stored before the next dialog
                // appears and before any restart.
                editor.putBoolean(key, true).commit();
                activity.showDialogFragment(DIALOG_USES_PUSH_NOTIFY);
            }
        }
    }

     /**
      * Permissions dialog. It lists the app's permissions and is first in the chain; confirming
      * moves on to the terms dialog.
      */
     public static class UsesPermissionsDialogFragment extends DialogFragment {
        private View mDialogUsesPermissions;
        private LinearLayout mUsesPermissionsList;
                DenyUsesPermissions     mDenyUsesPermissions    = new DenyUsesPermissions();
        private ConfirmUsesPermissions  mConfirmUsesPermissions = new ConfirmUsesPermissions();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final InitializedActivity activity = (InitializedActivity)getActivity();
            mDialogUsesPermissions = LayoutInflater.from(activity).inflate(R.layout.dialog_uses_permissions, null, false);
            mUsesPermissionsList = (LinearLayout)mDialogUsesPermissions.findViewById(R.id.uses_permissions_list);
            // The permission view is built for this app's own package and added only when the
            // wrapper returns one; otherwise the list area stays empty.
            final AppSecurityPermissionsWrapper appSecurityPermissions = new AppSecurityPermissionsWrapper(activity, activity.getPackageName());
            final View permissionView = appSecurityPermissions.getPermissionsView();
            if (permissionView != null) {
                mUsesPermissionsList.addView(permissionView);
            }
            return new AlertDialog.Builder(activity)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.label_init_uses_permissions_title)
                                        .setView(mDialogUsesPermissions)
                                        .setPositiveButton(R.string.label_init_uses_permissions_positive_button, mConfirmUsesPermissions)
                                        .setNegativeButton(R.string.label_init_uses_permissions_negative_button, mDenyUsesPermissions)
                                        .setCancelable(true)
                                        .create();
        }

        /**
         * 指定タグは使用せず、show(FragmentManager)に委譲する。
         *
         */
        @Override
        @Deprecated
        public final void show(FragmentManager manager, String tag) {
            show(manager);
        }

        /**
         * 表示中の同じダイアログを閉じてから表示する。
         *
         * @param manager
         */
        public void show(FragmentManager manager) {
            // Dismissing a showing copy first keeps two permission dialogs from stacking.
            deleteDialogFragment(manager);
            super.show(manager, TAG);
        }

        /**
         * 表示されている同じタグのDialogを閉じる。
         *
         * @param fragmentManager
         */
        private static void deleteDialogFragment(FragmentManager fragmentManager) {
            // The lookup uses the shared TAG; the fragment is dismissed only if its dialog exists
            // and is on screen.
            UsesPermissionsDialogFragment prev = (UsesPermissionsDialogFragment) fragmentManager.findFragmentByTag(TAG);
            if (prev != null) {
              Dialog dialog = prev.getDialog();
                        if(dialog != null && dialog.isShowing()) {
                          prev.dismiss();
                        }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            mDenyUsesPermissions.onCancel(dialog);
        }

        class ConfirmUsesPermissions implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final InitializedActivity activity = (InitializedActivity)getActivity();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                String key = getString(R.string.key_preference_init_confirmed_uses_permissions);
                // After the flag is saved, the terms dialog follows; initDialog also shows terms
                // next when only permissions are confirmed.
                editor.putBoolean(key, true).commit();
                activity.showDialogFragment(DIALOG_TERMS_OF_USE);
            }
        }

        class DenyUsesPermissions implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

            @Override
            public void onCancel(DialogInterface dialog) {
                deny();
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deny();
            }

            /**
             * Stores false explicitly before finishing, so the next launch asks for permissions
             * again.
             */
            protected void deny() {
                final InitializedActivity activity = (InitializedActivity)getActivity();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                String key = getString(R.string.key_preference_init_confirmed_uses_permissions);
                editor.putBoolean(key, false).commit();
                activity.finish();
            }
        }
    }

    /**
     * プッシュ通知利用確認ダイアログ
     *
     */
    public static class UsesPushNotifyDialogFlagment extends DialogFragment {

        /**
         * Read from resources in onCreateDialog, before either button handler can use it.
         */
        private String mUsesPushNotify;
        private ConfirmPushNotify mConfirmPushNotify = new ConfirmPushNotify();
        private DenyPushNotify mDenyPushNotify = new DenyPushNotify();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mUsesPushNotify = getString(R.string.key_preference_init_confirmed_uses_push_notify);
            final InitializedActivity activity = (InitializedActivity)getActivity();
            // The content view comes from the activity's mDialogUsesPushNotify field, which
            // onCreate inflates.
            return new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.label_user_confitm_use_push_notify_title)
            .setView(activity.mDialogUsesPushNotify)
            .setPositiveButton(R.string.label_user_confitm_use_push_positive_button, mConfirmPushNotify)
            .setNegativeButton(R.string.label_user_confitm_use_push_negative_button, mDenyPushNotify)
            .setCancelable(true)
            .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            mDenyPushNotify.onCancel(dialog);
        }

        /**
         * 通知利用同意後呼び出し
         *
         *
         */
        class ConfirmPushNotify implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final InitializedActivity activity = (InitializedActivity)getActivity();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

                // Marks the push question as answered, so initDialog skips this dialog on later
                // launches.
                editor.putBoolean(mUsesPushNotify, true).commit();

                // プッシュ通知設定
                String notificationMethodKey =   getText(R.string.key_preference_notification_method).toString();

                String notificationBarLabel = getText(R.string.label_preference_notification_method_item_notification_bar).toString();
                // The notification method becomes the notification bar label, and the change is
                // recorded in the operation log.
                editor.putString(notificationMethodKey, notificationBarLabel).commit();
                OperationLogService operation = new OperationLogService(activity.getApplicationContext());
                operation.stamp(OperationLogService.OPERATION_LOG_PREFERENCE_CHANGE_NOTIFICATION_METHOD_STATUS_BAR);


                // Both buttons leave through createIntent and then finish the host activity.
                Intent mainIntent = createIntent();
                startActivity(mainIntent);

                activity.finish();
            }
        }

        /**
         * 通知利用同意キャンセル後呼び出し
         *
         *
         */
        class DenyPushNotify implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling stores nothing, so the push dialog is asked again on the next launch.
                getActivity().finish();
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final InitializedActivity activity = (InitializedActivity)getActivity();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

                // Declining also marks the question answered. It sets the method to the no-action
                // label, which initDialog checks as well.
                editor.putBoolean(mUsesPushNotify, true).commit();
                // プッシュ通知設定
                String notificationMethodKey = getText(R.string.key_preference_notification_method).toString();
                String noActionLabel = getText(R.string.label_preference_notification_method_item_no_action).toString();
                editor.putString(notificationMethodKey, noActionLabel).commit();

                Intent mainIntent = createIntent();
                startActivity(mainIntent);

                activity.finish();
            }
        }

        /**
         * インテントの作成
         *
         * @return
         */
        Intent  createIntent() {
        // The start_intent is read from the host's current intent; onNewIntent calls setIntent, so
        // a later launch intent is used.
        Intent   splashIntent = new Intent(getActivity(), SplashActivity.class);
        Intent intent = getActivity().getIntent();
            if(intent != null) {
                Parcelable startIntent = intent.getParcelableExtra("start_intent");
                if (startIntent != null) {
                    splashIntent.putExtra("start_intent", startIntent);
                }
            }
            return splashIntent;
        }
    }
}
