/*
 * Signs the user in or out against a remote service and shows the result in a two-field form whose
 * single button switches between login and logout. A click always starts with LogoutProc, which
 * clears the stored login status and the cookies. If the user was logged out, LogoutProc then
 * chains to LoginRequest, which either reports an existing session, hands a page to MainActivity,
 * or returns a token that LoginProc sends with the entered credentials. After every outcome initUI
 * redraws the form and re-attaches the click handler. The inner calls share loginId, password,
 * preferenceManager, loginService and tokenRetryCounter with the activity.
 */
package com.lanretix.auoneshopping.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.ApiCallUtil4Activity;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.LoginService;
import com.lanretix.auoneshopping.service.MaintenanceException;
import com.lanretix.auoneshopping.service.OperationLogService;
import com.lanretix.auoneshopping.util.AuthUtils;

import java.io.IOException;

public class LoginActivity extends BaseActivity {

    /**
     * Copied from the form on each click and read later by LoginRequest when it builds LoginProc.
     */
    String loginId;
    String password;
    String token;
    PreferenceManager preferenceManager;
    Button button;

    /**
     * Limit on login attempts that end in a COMM0007 error; see LoginProc.onSuccess.
     */
    static final int RETRY_MAX = 3;

    /**
     * Counts COMM0007 errors within one click; it is reset on each click, so every series of
     * attempts starts from zero.
     */
    int tokenRetryCounter = 0;

    LoginService loginService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);

        ((TextView)findViewById(R.id.textView_title)).setText(R.string.login_button_label);
        ImageButton buttonReload = (ImageButton)findViewById(R.id.button_reload);
        buttonReload.setVisibility(View.GONE);

        loginService = new LoginService();
        // The stored login status decides whether the form opens locked with a logout button, or
        // empty with a login button.
        preferenceManager = PreferenceManager.getInstance(this);
        boolean logedin = preferenceManager.getLoginStatus();
        initUI(logedin);

        Button button = (Button) findViewById(R.id.button_faq);
        button.setOnClickListener(new OpenWebView(R.string.login_faq_url));

        button = (Button) findViewById(R.id.button_fogot);
        button.setOnClickListener(new OpenWebView(R.string.login_fogot_url));

        button = (Button) findViewById(R.id.button_join);
        button.setOnClickListener(new OpenWebView(R.string.login_join_url));
    }

    /**
     * Rebuilds the form for the given state and replaces the click handler. The async calls below
     * call it to re-enable the button, which the handler disables.
     */
    void initUI(boolean logedin) {
        final EditText etLoginId = (EditText) findViewById(R.id.editTextMail);
        final EditText etPassword = (EditText) findViewById(R.id.editTextPassword);

        button = (Button) findViewById(R.id.button_login);
        button.setEnabled(true);
        if (logedin) {
            button.setBackgroundResource(R.drawable.btn_logout_state);
            etLoginId.setEnabled(false);
            etPassword.setEnabled(false);
            // In the logged-in state the form shows the nickname, or the stored user name if there
            // is no nickname, with a masked placeholder in place of a password.
            String nickname = AuthUtils.getNickname();
            if(nickname != null) {
                etLoginId.setText(nickname);
                etPassword.setText("************");
            } else {
                etLoginId.setText(preferenceManager.getLoginUserName());
                etPassword.setText("************");
            }
        } else {
            button.setBackgroundResource(R.drawable.btn_login_state);
            etLoginId.setEnabled(true);
            etPassword.setEnabled(true);
            etLoginId.setText("");
            etPassword.setText("");
        }

        // Fixes the state for this handler; the next initUI call replaces the handler, so a click
        // always acts on the state currently shown.
        final boolean logedinFinal = logedin;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled to block double submission until a callback calls initUI again.
                button.setEnabled(false);
                loginId = etLoginId.getText().toString();
                password = etPassword.getText().toString();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                preferenceManager.setLoginUserName(loginId);
                // パスワードは保存しない (再ログインはメモリ上の値を使う)。以前保存した値も消す
                preferenceManager.setLoginPassword(null);
                // Only a login, not a logout, is stamped as an operation log.
                if(!logedinFinal) {
                    new OperationLogService(LoginActivity.this).stamp(OperationLogService.OPERATION_LOG_VIEW_LOGIN);
                }
                tokenRetryCounter = 0;
                // follow is true when logged out: the logout clears any stale session and then
                // LoginRequest runs. When logged in, the logout stands alone.
                LogoutProc logoutProc = new LogoutProc(!logedinFinal);
                logoutProc.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //何もしない
        return true;
    }

    Dialog createMessageDialog(int messageId, Object... args) {
        return createMessageDialog(getString(messageId, args));
    }

    /**
     * Builds a non-cancelable alert whose only button closes the activity, so every result message
     * ends this screen.
     */
    Dialog createMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        return alert;
    }

    /**
     * A sign-in call whose network and maintenance errors give the button back.
     */
    abstract class LoginApiCall<T> extends ApiCallUtil4Activity<T> {
        LoginApiCall(BaseActivity activity) {
            super(activity);
        }

        @Override
        protected void onIOException(IOException e) {
            super.onIOException(e);
            // After the base handling the form returns to the logged-out state with the button
            // enabled again.
            initUI(false);
        }

        @Override
        protected void onMaintenanceException(MaintenanceException e) {
            super.onMaintenanceException(e);
            initUI(false);
        }
    }

    /**
     * Performs the actual sign-in with the token from LoginRequest; reloginFlag is true when that
     * request answered RELOGIN.
     */
    class LoginProc extends LoginApiCall<LoginService.LoginApiResult> {
        boolean reloginFlag;
        String loginId;
        String password;
        String token;

        public LoginProc(boolean reloginFlag, String loginId, String password, String token) {
            super(LoginActivity.this);
            this.reloginFlag = reloginFlag;
            this.loginId = loginId;
            this.password = password;
            this.token = token;
        }

        @Override
        protected LoginService.LoginApiResult proc() throws InterruptedException, IOException, MaintenanceException, ApiFaultException {
            return loginService.login(getResources(), loginId, password, token, reloginFlag);
        }

        @Override
        protected void onSuccess(LoginService.LoginApiResult result) {
            // A null result is treated as a communication failure: the form is reset and an I/O
            // error dialog is shown.
            if(result == null) {
                // IOException
                initUI(false);
                createMessageDialog(R.string.login_dialog_ioerror).show();
            } else if(result.type == LoginService.LoginApiResultType.ERROR && result.errorMessage.equals("COMM0007")) {
                if(++tokenRetryCounter < RETRY_MAX) {
                    LogoutProc logoutProc = new LogoutProc(true);
                    logoutProc.execute();
                } else {
                    initUI(false);
                    String errorMessage = result.errorMessage;
                    onApiFault(new ApiFaultException(null, "", errorMessage));
                }
            } else {
                switch (result.type) {
                case HTTP_ERROR:
                case META_TAG_ERROR:
                    initUI(false);
                    createMessageDialog(R.string.login_dialog_protocol).show();
                    break;
                // The server answered with a page instead of a result; MainActivity shows that
                // body against its base URL and this screen closes.
                case WEBVIEW: {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra(PAGE_MOVE_KEY, PAGE_OPEN_DATA);
                        intent.putExtra(EXTRA_OPEN_DATA, result.body);
                        intent.putExtra(EXTRA_OPEN_DATA_BASE_URL, result.baseUrl);
                        startActivity(intent);
                        finish();
                        break;
                    }
                case ERROR: {
                        // ログイン失敗
                        initUI(false);
                        String errorMessage = result.errorMessage;

                        onApiFault(new ApiFaultException(null, "", errorMessage));
                        break;
                    }
                // On success the form is locked and the logged-in status and login info are saved.
                // The dialog that follows closes the activity on OK.
                case OK:
                    // ログイン成功
                    initUI(true);
                    preferenceManager.setLoginStatus(true);
                    AuthUtils.saveLoginInfo(preferenceManager);
                    createMessageDialog(R.string.login_dialog_success).show();
                    break;
                }
            }

        }
    }

    /**
     * Ends the current session. On success it wipes the stored status, the stored cookie, the
     * WebView cookie store and the cookies held by AuthUtils. It then either chains to
     * LoginRequest (follow) or confirms the logout.
     */
    class LogoutProc extends LoginApiCall<Boolean> {
        boolean follow;
        public LogoutProc(boolean follow) {
            super(LoginActivity.this);
            this.follow = follow;
        }

        @Override
        protected Boolean proc() throws InterruptedException, IOException, MaintenanceException, ApiFaultException {
            return loginService.logout(getResources());
        }

        @Override
        protected void onSuccess(Boolean result) {
            if (result) {
                preferenceManager.setLoginStatus(false);
                preferenceManager.setCookie(null);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                AuthUtils.clearCookie();
                if(follow) {
                    LoginRequest loginRequest = new LoginRequest();
                    loginRequest.execute();
                } else {
                    initUI(false);
                    createMessageDialog(R.string.login_dialog_logout_success).show();
                }
            } else {
                // A false result leaves the stored state untouched and reports an I/O error.
                createMessageDialog(R.string.login_dialog_ioerror).show();
                initUI(false);
            }
        }

        @Override
        protected void onApiFault(ApiFaultException e) {
            super.onApiFault(e);
            initUI(false);
        }

    }

    /**
     * Asks the service how to proceed before sign-in. The status is first set to logged out, and
     * here only ALREADY_LOGED_IN sets it back to true.
     */
    class LoginRequest extends LoginApiCall<LoginService.LoginRequestResult> {
        public LoginRequest() {
            super(LoginActivity.this);
        }

        @Override
        protected LoginService.LoginRequestResult proc() throws InterruptedException, IOException, MaintenanceException, ApiFaultException {
            return loginService.loginRequest(getResources());
        }

        @Override
        protected void onSuccess(LoginService.LoginRequestResult result) {
            preferenceManager.setLoginStatus(false);

            // A null result just resets the form, with no dialog.
            if (result == null) {
                initUI(false);
            } else {
                switch (result.type) {
                case HTTP_ERROR:
                case META_TAG_ERROR:
                    initUI(false);
                    createMessageDialog(R.string.login_dialog_protocol).show();
                    break;
                case WEBVIEW: {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra(PAGE_MOVE_KEY, PAGE_OPEN_DATA);
                        intent.putExtra(EXTRA_OPEN_DATA, result.body);
                        intent.putExtra(EXTRA_OPEN_DATA_BASE_URL, result.baseUrl);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case ALREADY_LOGED_IN:
                    initUI(true);
                    preferenceManager.setLoginStatus(true);
                    createMessageDialog(R.string.login_dialog_success).show();
                    break;
                // Both cases pass the entered credentials and the returned token to LoginProc;
                // only RELOGIN sets its flag.
                case RELOGIN:
                case LOGIN:
                    LoginProc loginProc = new LoginProc(
                            result.type == LoginService.LoginRequestResultType.RELOGIN,
                            loginId,
                            password,
                            result.token);
                    loginProc.execute();
                    break;
                }
            }
        }

        @Override
        protected void onApiFault(ApiFaultException e) {
            super.onApiFault(e);
            initUI(false);
        }
    }


    private final class OpenWebView implements View.OnClickListener {
        int id;

        public OpenWebView(int id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);

            intent.putExtra(PAGE_MOVE_KEY, PAGE_MOVE_URL);
            intent.putExtra(EXTRA_GENERAL_URL, "https://" + getResources().getString(R.string.domain)
                    + getResources().getString(id));
            startActivity(intent);
            finish();
        }
    }
}
