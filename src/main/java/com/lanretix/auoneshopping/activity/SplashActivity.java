/*
 * Runs the app's start-up checks and then hands off to the next screen. onCreate checks any
 * forwarded start intent, opens the database, logs the start, sets the user agent and starts
 * checkVersionTask. Its callbacks record progress in checkVersionStatus, which onRestart reads to
 * run a failed check again. A passed check leads to checkSchema, which starts MainActivity's top
 * page or the forwarded intent only when both a share app and a mail app are installed. Every
 * failure shows a non-cancelable DialogFragment from createDialogFragment, and each dialog button
 * finishes the activity.
 */
package com.lanretix.auoneshopping.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.ApiCallUtil4Activity;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.CampaignService;
import com.lanretix.auoneshopping.service.LoginService;
import com.lanretix.auoneshopping.service.MaintenanceException;
import com.lanretix.auoneshopping.service.OperationLogService;
import com.lanretix.auoneshopping.service.VersionService;
import com.lanretix.auoneshopping.sql.DBConnection;
import com.lanretix.auoneshopping.util.AuthUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class SplashActivity extends Activity {

    /**
     * Extra key under which a caller passes a Parcelable Intent that is started after the checks
     * instead of the home page.
     */
    public static final String EX_START_INTENT = "start_intent";

    /**
     * Progress of the version check, one of the STATUS_* values. checkVersionTask writes it and
     * onRestart reads it.
     */
    private int checkVersionStatus;

    static final int STATUS_BEFORE = 0;
    static final int STATUS_CHECKING = 1;
    static final int STATUS_CHECK_OK = 2;
    static final int STATUS_CHECK_NG = 3;

    /**
     * Kept so the version-up dialog can read the server's message through getMessage.
     */
    private checkVersionTask checkVersion;

    /**
     * Error id that onApiFault shows as the network error dialog.
     */
    public static final String SERVER_VERSION_ERROR = "SV_VER_ERR";

    /**
     * Ids for showDialogFragment. createDialogFragment returns null for any other value, so no
     * dialog is shown.
     */
    static final int DIALOG_NETWORK_ERROR = 1;
    static final int DIALOG_VERSION_UP = 2;
    static final int DIALOG_SCHEME_SHARE = 3;
    static final int DIALOG_SCHEME_MAIL = 4;

    // Package name used for the market URL
    private String packegeName;

    /**
     * The checked start intent, or null. When it is null the splash layout is shown and the home
     * page is started at the end.
     */
    Intent exIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialogs are anonymous fragments, which cannot be made again from saved state: none is
        // restored, and the version check below, run again, shows the dialog anew.
        super.onCreate(null);
        // requestFeature must run before any content is set, so it comes ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null) {
            exIntent = intent.getParcelableExtra(EX_START_INTENT);
        }
        // Only a start_intent for one of this app's own screens is started; any other gives the home page.
        if (exIntent != null && (exIntent.getComponent() == null || !getPackageName().equals(exIntent.getComponent().getPackageName()))) {
            // An implicit intent, which has no component, is dropped as well as one aimed at
            // another package.
            exIntent = null;
        }

        if (exIntent == null) {
            // With a start intent the splash layout is skipped, because the forwarded screen
            // follows directly.
            setContentView(R.layout.activity_splash);
        }

        final DBConnection dbHelper = DBConnection.getInstance(this);
        // The handle is closed at once. Nothing is read or written here; only the open itself is
        // needed.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.close();

        OperationLogService logService = new OperationLogService(this);
        CampaignService campaignService = new CampaignService(this);

        logService.stamp(OperationLogService.OPERATION_LOG_START);
        logService.wakeUp();
        campaignService.wakeUp();
        // Set before the version check starts, so it is in place for the calls that follow.
        AuthUtils.setUserAgent(buildUserAgentString());

        checkVersion = new checkVersionTask(this);
        // Reset to BEFORE here; proc moves it to CHECKING once the call runs.
        checkVersionStatus = STATUS_BEFORE;
        checkVersion.execute();
    }

    @Deprecated
    void restoreSession() {
        // Sends a login request and stores whether the user is logged in, then continues to
        // checkSchema. It shows the network error dialog on an IOException and sends a maintenance
        // result to MainActivity with the server's URL.
        final PreferenceManager preferenceManager = PreferenceManager.getInstance(this);
        final ApiCallUtil4Activity<LoginService.LoginRequestResult> call = new ApiCallUtil4Activity<LoginService.LoginRequestResult>(this) {

            @Override
            protected LoginService.LoginRequestResult proc() throws InterruptedException, IOException, MaintenanceException, ApiFaultException {
                final LoginService loginService = new LoginService();
                return loginService.loginRequest(SplashActivity.this.getResources());
            }

            @Override
            protected void onSuccess(LoginService.LoginRequestResult result) {
                // Stores true only for ALREADY_LOGED_IN; every other result type stores false.
                preferenceManager.setLoginStatus(result.type == LoginService.LoginRequestResultType.ALREADY_LOGED_IN);
                checkSchema();
            }

            @Override
            protected void onIOException(IOException e) {
                showDialogFragment(DIALOG_NETWORK_ERROR);
            }
            
            @Override
            protected void onMaintenanceException(MaintenanceException e) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class );
                intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_URL);
                intent.putExtra(BaseActivity.EXTRA_GENERAL_URL, e.url);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        };
        call.execute();
    }

    /**
     * The share query runs first. When it finds no app, the share dialog is shown and the mailto
     * query never runs. Navigation happens only when both lists are non-empty.
     */
    private void checkSchema(){
        // Both a share (text/plain) handler and a mailto handler must be installed
        final PackageManager packageManager = getPackageManager();
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        final List<ResolveInfo> sendApps = packageManager.queryIntentActivities(sendIntent, 0);
        final HashMap<String, String> sendMap = new HashMap<String, String>();
        for (ResolveInfo app : sendApps) {
            final ApplicationInfo appInfo = app.activityInfo.applicationInfo;
            // Keyed by label, so two apps with the same label share one entry. Only emptiness is
            // tested, so this does not change the outcome.
            sendMap.put(appInfo.loadLabel(packageManager).toString(), appInfo.packageName);
        }

        if ( sendMap.size() <= 0 ) {
            showDialogFragment(DIALOG_SCHEME_SHARE);
        } else {
            final Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO);
            mailtoIntent.setData(Uri.parse("mailto:"));

            final List<ResolveInfo> mailtoApps = packageManager.queryIntentActivities(mailtoIntent, 0);

            final HashMap<String, String> mailtoMap = new HashMap<String, String>();
            for (ResolveInfo app : mailtoApps) {
                final ApplicationInfo appInfo = app.activityInfo.applicationInfo;
                mailtoMap.put(appInfo.loadLabel(packageManager).toString(), appInfo.packageName);
            }

            if ( mailtoMap.size() <= 0 ) {
                showDialogFragment(DIALOG_SCHEME_MAIL);
            } else {
                // A non-null exIntent was already checked in onCreate to target this app's own
                // package.
                if (exIntent == null) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_TOP);
                    startActivity(intent);
                    // Finishing here keeps the splash out of the back stack.
                    finish();
                } else {
                    startActivity(exIntent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a failed check is run again when the user returns. A passed check or one still in
        // progress is left alone.
        if (checkVersionStatus == STATUS_CHECK_NG) {
            if (checkVersion == null) {
                checkVersion = new checkVersionTask(this); 
            }
            checkVersionStatus = STATUS_BEFORE;
            checkVersion.execute();
        }
    }

    /**
     * Does nothing for an unknown id or while the activity is finishing, for example after a
     * dialog button has called finish. Every fragment uses the tag "dialog".
     */
    void showDialogFragment(int resid) {

        final FragmentManager fragmentManager = getFragmentManager();
        final DialogFragment dialogFragment = createDialogFragment(resid);
        if ( null == dialogFragment || isFinishing() ) {
            return;
        }
        dialogFragment.show(fragmentManager, "dialog");
    }

    /**
     * Builds a new anonymous, non-cancelable DialogFragment on each call. Every button ends in
     * finish(); the version-up positive button opens the store first.
     */
    DialogFragment createDialogFragment(final int resid) {
        final DialogFragment newFragment;
        final SplashActivity activity;
        switch (resid) {
        case DIALOG_NETWORK_ERROR:
            activity = this;
            newFragment = new DialogFragment() {

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.text_alert_network_error_title)
                    .setMessage(R.string.text_alert_network_error)
                    .setPositiveButton(R.string.text_alert_network_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
                    return dialog;
                }
            };

            break;
        case DIALOG_VERSION_UP:
            // getMessage returns "" before the service exists. The literal "version error" is
            // replaced with the localized text, and any other server text is shown as it is.
            String message = checkVersion.getMessage();
            if ("version error".equals(message)) {
                message = getString(R.string.text_alert_version_error);
            }

            final String dialogMessage = message;
            activity = this;
            newFragment = new DialogFragment() {

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.text_alert_version_error_title)
                    .setMessage(dialogMessage)
                    .setPositiveButton(R.string.text_alert_version_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            // packegeName is set in onSuccess before this dialog can be shown.
                            intent.setData(Uri.parse("market://details?id=" + packegeName));
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.text_alert_version_ng,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    }).setCancelable(false)
                    .create();
                    return dialog;
                }
            };

            break;
        case DIALOG_SCHEME_SHARE:
            activity = this;
            newFragment = new DialogFragment() {

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.text_alert_schema_error_title)
                    .setMessage(R.string.text_alert_schema_error_share)
                    .setPositiveButton(R.string.text_alert_schema_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // No explicit dismiss here; finish ends the activity, and the fragment
                            // goes with it.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
                    return dialog;
                }
            };
            break;
        case DIALOG_SCHEME_MAIL:
            activity = this;
            newFragment = new DialogFragment() {

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.text_alert_schema_error_title)
                    .setMessage(R.string.text_alert_schema_error_mail)
                    .setPositiveButton(R.string.text_alert_schema_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
                    return dialog;
                }
            };
            break;
        default:
            newFragment = null;
            break;
        }
        return newFragment;
    }


    /**
     * Builds the UserAgent string: WebView default UA, app UA and version name.
     */
    protected String buildUserAgentString() {
        // A throwaway WebView is created only to read the platform's default user agent.
        WebView webView = new WebView(this);
        String orgUa = webView.getSettings().getUserAgentString();

        String appUa = getResources().getString(R.string.user_agent_string);

        String verName = "";
        try {
            // The package info is used only for versionName.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // For example, a default UA of "X", an app UA of "Shop" and version "2.0" give "X
        // Shop/2.0". If the lookup fails the result is "X Shop/", and a null versionName prints as
        // "null".
        String ua = String.format("%s %s/%s", orgUa, appUa, verName);
        return ua;
    }


    /**
     * Version-check call whose callbacks update checkVersionStatus and decide between continuing,
     * showing a dialog or redirecting for maintenance.
     */
    private final class checkVersionTask extends ApiCallUtil4Activity<Integer> {

        private VersionService service = null;

        private checkVersionTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Integer proc() throws InterruptedException, IOException,
        MaintenanceException, ApiFaultException {
            // Marked CHECKING as soon as the call body runs, so onRestart will not start it again.
            checkVersionStatus = STATUS_CHECKING;
            service = new VersionService(SplashActivity.this.getResources());
            // The result is the version code the server requires. onSuccess treats 0 as no
            // requirement.
            return service.checkVersion(SplashActivity.this, "01000");
        }

        @Override
        protected void onSuccess(Integer result) {
            try {
                packegeName = SplashActivity.this.getPackageName();
                final PackageManager manager2 = SplashActivity.this.getPackageManager();
                final int FLAG_INCRIPTION = 128;
                
                final PackageInfo packageInfo = manager2.getPackageInfo(packegeName, FLAG_INCRIPTION);

                final int appVersion = packageInfo.versionCode;

                // Server 0 passes whatever the app's version is. Server 12 with app 10 fails and
                // shows the version-up dialog. Server 10 with app 10 passes on to checkSchema.
                if ((result != 0) && (appVersion < result)) {
                    checkVersionStatus = STATUS_CHECK_NG;
                    showDialogFragment(DIALOG_VERSION_UP);
                } else {
                    checkVersionStatus = STATUS_CHECK_OK;
                    // Clears any version-up dialog the legacy dialog API may still hold before
                    // moving on.
                    removeDialog(DIALOG_VERSION_UP);
                    checkSchema();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup of the app's own package is reported with the network error
                // dialog and marked as failed, so it is retried on restart.
                checkVersionStatus = STATUS_CHECK_NG;
                showDialogFragment(DIALOG_NETWORK_ERROR);
            }
        }

        @Override
        protected void onIOException(IOException e) {
            // Marked as failed, so returning to the activity runs the check again.
            checkVersionStatus = STATUS_CHECK_NG;
            showDialogFragment(DIALOG_NETWORK_ERROR);
        }

        @Override
        protected void onApiFault(ApiFaultException e) {
            // A server version error is shown as a network error
            final String errorId = e.getErrorId(); 
            // This path does not change checkVersionStatus, so onRestart does not retry after it.
            // Any other fault id is left to the base class.
            if (errorId != null && SERVER_VERSION_ERROR.equals(errorId)) {
                showDialogFragment(DIALOG_NETWORK_ERROR);
            } else {
                super.onApiFault(e);
            }
        }
        
        @Override
        protected void onMaintenanceException(MaintenanceException e) {
            // Opens MainActivity at the maintenance URL carried by the exception and finishes the
            // splash. The status stays at CHECKING.
            Intent intent = new Intent(SplashActivity.this, MainActivity.class );
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_URL);
            intent.putExtra(BaseActivity.EXTRA_GENERAL_URL, e.url);
            SplashActivity.this.startActivity(intent);
            SplashActivity.this.finish();
        }
        /**
         * Returns "" before proc has created the service.
         */
        public String getMessage() {
            return (service == null) ? "" : service.getMessage();
        }

    }
}
