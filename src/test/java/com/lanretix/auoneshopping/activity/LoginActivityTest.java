/*
 * Robolectric tests of the sign-in screen: they type an id and password, press the login button
 * and read the message of the alert dialog that follows. send holds this together: it notes the
 * latest dialog before the click, settles up to five times until a different one appears, and
 * returns null when none appeared or it is not showing. Outcomes are checked in PreferenceManager
 * (login status, cookie, stored password), in the screen's widgets and in the next started
 * activity. StubServer flags set before a sign-in make the stub answer with stale tokens, a
 * web-view page or maintenance.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.manager.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        AppTest.begin();
    }

    private static Activity open() {
        // Each call launches a fresh LoginActivity, so tests can sign in again on a new screen.
        return AppTest.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Types the id and password, sends them and returns the message of the dialog that follows. */
    private static String signIn(Activity login, String id, String password) {
        ((EditText) login.findViewById(R.id.editTextMail)).setText(id);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        return send(login);
    }

    /**
     * Sends the form and settles until a new dialog shows (or five settles): the sign-in runs
     * several requests one after another, and a settle may end between two of them.
     */
    private static String send(Activity login) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.button_login).performClick();
        // Stops as soon as the latest dialog differs from the one noted before the click.
        for (int i = 0; i < 5 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            AppTest.settle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing with the earlier dialog tells a new one from one left over from before, and a
        // dismissed dialog also counts as no message.
        return dialog == before || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private static PreferenceManager prefs() {
        return PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signInKeepsTheCookiesAndSignOutDropsThem() {
        Activity login = open();
        assertEquals("ログインしました。", signIn(login, "testuser", "testpass1"));
        assertTrue(prefs().getLoginStatus());
        assertEquals("A_NICKNAME=hanako%3Atestuser;A_NOCH=0;A_USERSTATUS=1;P_USERSTATUS=1;", prefs().getCookie());
        EditText id = (EditText) login.findViewById(R.id.editTextMail);
        // Once signed in, the id field shows the nickname hanako, the same name A_NICKNAME carries
        // in the cookie, and is locked.
        assertEquals("hanako", id.getText().toString());
        assertFalse(id.isEnabled());

        // Pressing the same button while signed in signs out.
        assertEquals("ログアウトしました。", send(login));
        assertFalse(prefs().getLoginStatus());
        assertNull(prefs().getCookie());
        assertTrue(id.isEnabled());
    }

    @Test
    public void signInOutcomes() {
        // A wrong password shows the server's message and leaves the user signed out.
        Activity login = open();
        assertEquals("ログインIDまたはパスワードが正しくありません。", signIn(login, "testuser", "wrong"));
        assertFalse(prefs().getLoginStatus());
        // After a refusal the button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.button_login).isEnabled());

        // A stale token is fetched again and the login sent again, at most three logins in all.
        StubServer.staleLogins = 2;
        // With two stale replies the third login succeeds.
        assertEquals("ログインしました。", signIn(open(), "testuser", "testpass1"));
        assertTrue(prefs().getLoginStatus());
        StubServer.staleLogins = 3;
        login = open();
        // The previous case left the user signed in, so this first press signs out before the
        // sign-in under test.
        assertEquals("ログアウトしました。", send(login));
        assertEquals("ログインの有効期限が切れました。もう一度ログインしてください。", signIn(login, "testuser", "testpass1"));
        // Three stale replies use up all three attempts: the stub's counter reaches 0 and the
        // expiry message shows.
        assertEquals(0, StubServer.staleLogins);
        assertFalse(prefs().getLoginStatus());

        // A page for the web view goes to MainActivity with that page.
        StubServer.webviewLogins = true;
        login = open();
        signIn(login, "testuser", "testpass1");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Key 13 is the route that MainActivity uses to load open_data as HTML under
        // open_data_base_url.
        assertEquals(13, next.getIntExtra("PAGE_MOVE_KEY", 0));
        assertTrue(next.getStringExtra("open_data").contains("content=\"webview\""));
        assertEquals("https://localhost/login", next.getStringExtra("open_data_base_url"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInKeepsNoPassword() {
        signIn(open(), "testuser", "testpass1");
        // The stored password is the empty string, not the one typed.
        assertEquals("", prefs().getLoginPassword());
        // the app starts again: the cookies kept in memory are gone
        AppTest.begin();
        EditText password = (EditText) open().findViewById(R.id.editTextPassword);
        // After a restart the field shows twelve asterisks, not the nine-character password, which
        // was never stored.
        assertEquals("************", password.getText().toString());
    }

    @Test
    public void maintenanceAtSignInOpensItsPageAndFreesTheButton() {
        Activity login = open();
        StubServer.maintenance = true;
        signIn(login, "testuser", "testpass1");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(12, next.getIntExtra("PAGE_MOVE_KEY", 0));
        assertEquals("https://localhost/login/request", next.getStringExtra("general_url"));
        // Maintenance sends the user to its page through key 12 with general_url and enables the
        // login button again.
        assertTrue(login.findViewById(R.id.button_login).isEnabled());
    }

    @Test
    public void aLinkOpensItsPage() {
        Activity login = open();
        login.findViewById(R.id.button_fogot).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("PAGE_MOVE_KEY", 0));
        assertEquals("https://localhost/login/forgot", next.getStringExtra("general_url"));
        // The link leaves the login screen, which finishes.
        assertTrue(login.isFinishing());
    }
}
