/*
 * Builds the app's HTTP clients and keeps one static CookieStore that moves login cookies between
 * those clients, the WebView CookieManager and saved preferences. getHttpClient sets the user
 * agent, the timeouts and optional basic auth, and the first client's store becomes the shared
 * store that later clients reuse. webViewCookie2HttpClient copies a host's WebView cookies into
 * the store, and httpClientCookie2Webview copies selected names back. saveLoginInfo and
 * loadLoginInfo persist the LOGIN_INFO cookies as "name=value;" text. Most cookie methods
 * synchronize on the class and create the store when it is still null.
 */
package com.lanretix.auoneshopping.util;

import android.content.res.Resources;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.manager.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AuthUtils {

    /**
     * Shared by all clients. It stays null until the first getHttpClient call or a cookie method
     * creates it.
     */
    static CookieStore cookieStore;

    /**
     * Must be set through setUserAgent before clients are built, otherwise a null user agent is
     * passed to each client.
     */
    public static String userAgent;

    /**
     * Cookie names that saveLoginInfo persists and that httpClientCookie2Webview() pushes to the
     * WebView.
     */
    static final String[] LOGIN_INFO = {
            "A_NICKNAME",
            "P_USERSTATUS",
            "A_NOCH",
            "A_USERSTATUS"
    };
    
    /**
     * Cookie names that httpClientCookie2Webview4login pushes to the WebView.
     */
    static final String[] UU_INFO = {
        "UU_KEY",
        "JSESSIONID"
    };
    
    private AuthUtils(){
    }

    public static void setUserAgent(String userAgent) {
        AuthUtils.userAgent = userAgent;
    }

    public static HttpClient getHttpClient(Resources resources) {
        // Uses the api_timeout integer resource as the timeout in milliseconds.
        return getHttpClient(resources, resources.getInteger(R.integer.api_timeout));
    }

    public static HttpClient getHttpClient(Resources resources, int timeout) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        params.setParameter("http.useragent", userAgent);
        System.out.println("userAgent : " + userAgent);

        boolean required = resources.getBoolean(R.integer.api_basic_auth_required);
        // When enabled, the credentials apply only to the configured host and port.
        if (required) {
            String user = resources.getString(R.string.basic_auth_user);
            String password = resources.getString(R.string.basic_auth_password);
            String host = resources.getString(R.string.basic_auth_host);
            int port = resources.getInteger(R.integer.basic_auth_port);

            Credentials credentials = new UsernamePasswordCredentials(user, password);
            AuthScope authScope = new AuthScope(host, port);

            CredentialsProvider credentialsProvider = httpClient.getCredentialsProvider();
            credentialsProvider.setCredentials(authScope, credentials);
        }
        // タイムアウトを設定
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        // The same value is used for the connect timeout and the socket read timeout.
        HttpConnectionParams.setSoTimeout(params, timeout);
        // The first client's own store becomes the shared store, and each later client has its
        // store replaced by the shared one, so all clients see the same cookies.
        if (cookieStore == null) {
            cookieStore = createCookieStoreProxy(httpClient.getCookieStore());
        } else {
            httpClient.setCookieStore(cookieStore);
        }
        return httpClient;
    }

    /**
     * Copies the WebView cookies for the URL's host into the shared store. It first plants an
     * already-expired marker cookie, then removes expired cookies until the marker is gone, so
     * that no stale cookie is copied. A URL without a host leaves the store untouched.
     */
    public synchronized static void webViewCookie2HttpClient(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return;
        }
        if (cookieStore == null) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            cookieStore = createCookieStoreProxy(httpClient.getCookieStore());
        }
        // The store is cleared first, so after the call it holds only this host's WebView cookies.
        cookieStore.clear();
        CookieManager cookieManager = CookieManager.getInstance();
        // android.webkit用オンメモリキャッシュを削除
        long now = System.currentTimeMillis();
        // Ten seconds before now, so the marker cookie is already expired when it is set.
        Date dummyDate = new Date(now - 10000);
        SimpleDateFormat formater = new SimpleDateFormat( "EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US );
        formater.setTimeZone(TimeZone.getTimeZone("GMT"));
        // ダミーCookieの登録
        String value = "remove_marker=dummy; expires=" + formater.format(dummyDate) + ";";
        cookieManager.setCookie(host, value);

        boolean loop;
        do {
            // 期限切れCookieは削除
            cookieManager.removeExpiredCookie();
            // Cookie操作は非同期でキューに入れられるのでスレッド同期
            synchronized (cookieManager) {
                cookieManager.notifyAll();
            }
            // スレッド同期直後の呼び出しではCookieがnullが返ってくる場合があるので待機
            try { Thread.sleep(200); } catch (InterruptedException e) {}
            // ダミーCookieをチェック
            String cookieRawString = cookieManager.getCookie(host);
            // A null cookie string means the host has no cookies, so the wait ends.
            if (cookieRawString == null) {
                break;
            }
            // ダミーCookieが消えるまで繰り返す
            loop = false;
            for (String cookieString: cookieRawString.split(";")) {
                // The pass repeats while any piece still starts with the marker. Each pass sleeps
                // 200 ms, and the number of passes has no upper limit.
                loop |= cookieString.trim().startsWith("remove_marker=");
            }
        } while (loop);

        // CookieをHttpClientへ格納
        String fullCookieStr = cookieManager.getCookie(host);
        if (fullCookieStr != null) {
            for (String cookie: fullCookieStr.split(";")) {
                // Only pairs that split into exactly two parts are kept. For example, "a=b=c"
                // gives three parts and "name=" gives one, so both are skipped.
                String[] s = cookie.split("\\=");
                if (s.length != 2) {
                    continue;
                }
                String name = s[0].trim();
                // Only the name is trimmed. Each cookie gets the host as its domain and "/" as its
                // path.
                BasicClientCookie stored = new BasicClientCookie(name, s[1]);
                stored.setDomain(host);
                stored.setPath("/");
                cookieStore.addCookie(stored);
            }
        }
    }

    public synchronized static void httpClientCookie2Webview() {
        httpClientCookie2Webview(LOGIN_INFO);
    }
    
    public synchronized static void httpClientCookie2Webview4login() {
        httpClientCookie2Webview(UU_INFO);
    }
    

    /**
     * For each stored cookie whose name is in keys, writes name=value to the WebView with domain
     * "." plus the cookie's domain, and then syncs.
     */
    static synchronized void httpClientCookie2Webview(String[] keys) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieStore == null) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            cookieStore = createCookieStoreProxy(httpClient.getCookieStore());
        }
        // CookieをWebviewへ格納
        for (Cookie cookie : cookieStore.getCookies()) {
            for (String key: keys ) {
                if (key.equals(cookie.getName())) {
                    cookieManager.setCookie(cookie.getDomain(),
                            cookie.getName() + "=" + cookie.getValue() + "; domain=."+ cookie.getDomain() + ";");
                    break;
                }
            }
        }
        // Flushes the CookieManager changes through CookieSyncManager.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Returns true if at least one LOGIN_INFO cookie was found. The preference is overwritten even
     * when none is found, and then it becomes "". Unlike the other cookie methods it does not
     * create the store, so a store must already exist.
     */
    public synchronized static boolean saveLoginInfo(PreferenceManager preferenceManager) {
        boolean ret = false;
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : cookieStore.getCookies()) {
            for (String key: LOGIN_INFO) {
                if (key.equals(cookie.getName())) {
                    ret = true;
                    // For example, two matches give "A_NICKNAME=x;P_USERSTATUS=y;".
                    sb.append(key).append("=").append(cookie.getValue()).append(";");
                    break;
                }
            }
        }
        preferenceManager.setCookie(sb.toString());
        return ret;
    }

    public synchronized static void loadLoginInfo(PreferenceManager preferenceManager, Resources resources) {
        if (cookieStore == null) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            cookieStore = createCookieStoreProxy(httpClient.getCookieStore());
        }
        String value = preferenceManager.getCookie();
        if (value != null) {
            for (String s: value.split(";")) {
                String[] split = s.split("=");
                // The same two-part rule applies as for WebView cookies. Restored cookies get the
                // domain resource as their domain, and no path is set.
                if (split.length == 2) {
                    BasicClientCookie cookie = new BasicClientCookie(split[0], split[1]);
                    cookie.setDomain(resources.getString(R.string.domain));
                    cookieStore.addCookie(cookie);
                }
            }
        }
    }

    public synchronized static void clearCookie() {
        if (cookieStore != null) {
            cookieStore.clear();
        }
    }
    
    /**
     * Returns null when there is no store or no A_NICKNAME cookie.
     */
    public static String getNickname() {
        String value = null;
        if (AuthUtils.cookieStore != null) {
            List<Cookie> cookies = AuthUtils.cookieStore.getCookies();
            for (Cookie cookie: cookies) {
                if ("A_NICKNAME".equals(cookie.getName())) {
                    value = cookie.getValue();
                    // The value is cut at the first '%', so "abc%20def" becomes "abc".
                    int index = value.indexOf('%');
                    if (index >= 0){
                        value = value.substring(0, index);
                    }
                    break;
                }
            }
        }
        return value;
    }
    
    /**
     * Returns the given store unchanged.
     */
    static CookieStore createCookieStoreProxy(CookieStore store) {
        return store;
    }
    
    /**
     * Prints every stored cookie to standard output.
     */
    public static void dumpCookie() {
        if (cookieStore != null) {
            List<Cookie> cookies = cookieStore.getCookies();
            for (Cookie cookie : cookies) {
                System.out.println(cookie);
            }
        }        
    }
    
}
