/*
 * Static helpers shared by the API classes: they build the User-Agent header, append query
 * parameters to a URL, and wrap a JSON string as a UTF-8 request entity. They also read the
 * Expires header and the synapse_kddi_uuid cookie from a response. The two response parsers return
 * fallback values instead of throwing when headers are missing: 0 for the expiry, and a set with
 * an empty uuid and expiry 0 for the cookie. ServiceListApi, ServiceNotificationApi and EventApi
 * save these results to their caches and preferences.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi;

import android.net.Uri;
import android.os.Build;

import com.sybedor.synapse.kddi.android.library.http.Header;
import com.sybedor.synapse.kddi.android.library.http.Response;
import com.sybedor.synapse.kddi.android.library.util.Logr;
import com.sybedor.synapse.kddi.android.library.util.PackageInfoUtils;
import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import java.nio.charset.UnsupportedCharsetException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public final class ApiUtils {

    private ApiUtils() {
    }

    public static Header createUserAgentHeader() {
        return new Header("User-Agent", createUserAgentValue());
    }

    /**
     * Produces "Synapse/<versionCode> (Android; <release>) KDDI/<versionCode>", with the same
     * version code in both places. For example, version code 12 on release 9 gives "Synapse/12
     * (Android; 9) KDDI/12".
     */
    private static String createUserAgentValue() {
        String packageName = "Synapse";
        int versionCode = PackageInfoUtils.getVersionCode();
        String os = "Android";
        String osVersion = Build.VERSION.RELEASE;
        StringBuilder sb = new StringBuilder();
        sb.append(packageName);
        sb.append("/");
        sb.append(versionCode);
        sb.append(" ");
        sb.append("(");
        sb.append(os);
        sb.append("; ");
        sb.append(osVersion);
        sb.append(") ");
        sb.append("KDDI/");
        sb.append(versionCode);
        return sb.toString();
    }

    public static String addParameters(String url, Map<String, String> params) {
        // Any entry whose key or value is null or empty is skipped. The rest are appended, encoded
        // by Uri.Builder, in the map's iteration order.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (!StringUtils.hasNullOrEmpty(key, value)) {
                builder.appendQueryParameter(key, value);
            }
        }
        Uri uri = builder.build();
        // If build returns null, the URL is returned unchanged.
        return (uri != null) ? uri.toString() : url;
    }

    public static String addParameter(String url, String key, String value) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // When the key or value is null or empty, the input URL is returned as given.
        if (!StringUtils.hasNullOrEmpty(key, value)) {
            Uri uri = builder.appendQueryParameter(key, value).build();
            if (uri != null) {
                return uri.toString();
            }
        }
        return url;
    }

    public static StringEntity createEntity(String jsonString) {
        StringEntity entity = null;
        // A null JSON string yields a null entity. An unsupported charset is only printed and also
        // yields null.
        if (jsonString != null) {
            Logr.d("createEntity: " + jsonString);
            try {
                entity = new StringEntity(jsonString, "UTF-8");
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
        return entity;
    }

    /**
     * Looks for the first header named Expires, ignoring case, and parses its date with a fallback
     * of 0. The result is also 0 when the response or its header list is null or no such header
     * exists. Callers store this value as the cache expiry, and a cache hit needs the current time
     * to be below it, so 0 makes the next lookup a miss.
     */
    public static long parseExpiresFromResponse(Response response) {
        long expires = 0;
        if (response != null) {
            List<Header> headerList = response.getHeaders();
            if (headerList != null) {
                for (Header header : headerList) {
                    String headerName = header.getName();
                    if (!StringUtils.isNullOrEmpty(headerName) && headerName.toLowerCase(Locale.ENGLISH).equals("expires")) {
                        expires = StringUtils.parseExpiresDateString(header.getValue(), 0);
                        break;
                    }
                }
            }
        }
        return expires;
    }

    public static CookieResponseSet parseSynapseUuidFromResponse(Response response) {
        // Starts with an empty uuid and expiry 0. Every Set-Cookie header can overwrite these, so
        // when several headers carry the values, the last one wins.
        CookieResponseSet cookieResponseSet = new CookieResponseSet("", 0);
        if (response != null) {
            List<Header> headerList = response.getHeaders();
            if (headerList != null) {
                for (Header header : headerList) {
                    String headerName = header.getName();
                    if (!StringUtils.isNullOrEmpty(headerName) && headerName.toLowerCase(Locale.ENGLISH).equals("set-cookie")) {
                        String value = header.getValue();
                        try {
                            // Each ';'-separated piece is checked on its own. For example,
                            // "synapse_kddi_uuid=abc; expires=<date>" gives the uuid "abc" from
                            // the first piece and the expiry from the second.
                            for (String singleValue : value.split(";")) {
                                if (singleValue.contains("synapse_kddi_uuid=")) {
                                    String startString = "synapse_kddi_uuid=";
                                    // Keeps everything after the first "synapse_kddi_uuid=" up to
                                    // the end of the piece. A space left by the split before the
                                    // name is therefore dropped, and an empty value gives an empty
                                    // uuid.
                                    String synapseUuid = singleValue.substring(singleValue.indexOf(startString) + startString.length(), singleValue.length());
                                    Logr.d("parseSynapseUuidFromResponse", "synapse_kddi_uuid = " + synapseUuid);
                                    cookieResponseSet.setSynapseUuid(synapseUuid);
                                }

                                if (singleValue.contains("expires=")) {
                                    String startString = "expires=";
                                    String expiresStr = singleValue.substring(singleValue.indexOf(startString) + startString.length(), singleValue.length());
                                    // The text after "expires=" is parsed with 0 as the fallback.
                                    // An unparsable date therefore stores 0 rather than keeping an
                                    // earlier value.
                                    long expires = StringUtils.parseExpiresDateString(expiresStr, 0);
                                    Logr.d("parseSynapseUuidFromResponse", "expires = " + expiresStr + " (" + expires + ")");
                                    cookieResponseSet.setExpires(expires);
                                }
                            }
                        } catch (NullPointerException | IndexOutOfBoundsException e) {
                            // A null header value makes split throw. Parsing then stops and
                            // returns whatever earlier headers had already filled in.
                            return cookieResponseSet;
                        }
                    }
                }
            }
        }
        return cookieResponseSet;
    }


}
