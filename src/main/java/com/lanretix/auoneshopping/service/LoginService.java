/*
 * Talks to the login endpoints over HTTP and sorts each reply into a typed result. loginRequest
 * fetches the login page through ApiCallUtil4HttpGet and classifies the reply by its template
 * type, pulling out the sc_pm token for login and relogin forms. login then posts the credentials
 * with that token and reads the reply in order: as an empty JSON object, then an error ID meta
 * tag, then a template type meta tag. logout sends a plain GET and reports only whether the status
 * was 200. The three precompiled patterns read meta tag contents from the HTML bodies.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;
import android.util.Log;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.util.AuthUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginService
{
    private static final String LOG = "LoginService";
    /**
     * Group 1 captures the lowercase content of a template.type meta tag, and the whitespace
     * between the parts may vary. The dot in the name is a regex wildcard, so it matches any
     * character. For example, meta name="template.type" content="webview" yields webview.
     */
    static Pattern REGEX_TEMPLATE_TYPE = Pattern.compile("meta\\s+name=\"template.type\"\\s+content=\"([a-z]+)\"");
    /**
     * Group 1 is the alphanumeric error ID; login copies it into errorMessage.
     */
    static Pattern REGEX_MESSAGE_ERROR_ID = Pattern.compile("meta\\s+name=\"message.error.id\"\\s+content=\"([a-zA-Z0-9]+)\"");
    /**
     * Group 1 is the alphanumeric token that loginRequest extracts and that login sends back as
     * the sc_pm form field.
     */
    static Pattern REGEX_TOKEN_SC = Pattern.compile("meta\\s+name=\"sc_pm\"\\s+content=\"([a-zA-Z0-9]+)\"");

    /**
     * Any status other than 200 is logged and reported as false. A network failure is thrown as an
     * IOException instead.
     */
    public boolean logout(Resources r) throws IOException
    {
        String url = "https://" +r.getString(R.string.domain) + r.getString(R.string.logout_api_url);
        HttpClient client = AuthUtils.getHttpClient(r);

        HttpGet request = new HttpGet(url);
        HttpResponse response = client.execute(request);

        boolean ret = false;
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        {
            ret = true;
        }
        else
        {
            Log.e(LOG, "server error. [statusCode=" + response.getStatusLine().getStatusCode() + "]");
            ret = false;
        }
        return ret;
    }

    /**
     * Can produce each of the six LoginRequestResultType values. The token from a LOGIN or RELOGIN
     * result is the value to pass as login's token argument.
     */
    public LoginRequestResult loginRequest(Resources r) throws IOException, InterruptedException, MaintenanceException, ApiFaultException
    {
        ApiCallUtil4HttpGet<LoginRequestResult> util = new ApiCallUtil4HttpGet<LoginRequestResult>(r, R.string.login_request_url, LOG)
        {
            @Override
            protected LoginRequestResult parse(JSONObject json) throws JSONException
            {
                // A reply that parses as JSON is taken to mean the session is already logged in;
                // its content is not read.
                return new LoginRequestResult(LoginRequestResultType.ALREADY_LOGED_IN);
            }

            @Override
            public Result<LoginRequestResult> onServerError(int statusCode)
            {
                // Every server error status becomes an HTTP_ERROR result instead of an exception,
                // whatever the code.
                return new Result<LoginService.LoginRequestResult>(new LoginRequestResult(LoginRequestResultType.HTTP_ERROR));
            }

            @Override
            public Result<LoginRequestResult> onTemplateType(String body, String templateType) throws MaintenanceException, ApiFaultException
            {
                Result<LoginRequestResult> result;
                // For login and relogin, the token stays null when no sc_pm meta tag is found, so
                // a LOGIN or RELOGIN result can carry a null token.
                if ("login".equals(templateType))
                {
                    LoginRequestResult ret = new LoginRequestResult(LoginRequestResultType.LOGIN);
                    Matcher m = REGEX_TOKEN_SC.matcher(body);
                    if (m.find())
                    {
                        String token = m.group(1);
                        ret.token = token;
                    }
                    result = new Result<LoginService.LoginRequestResult>(ret);
                }
                else if ("relogin".equals(templateType))
                {
                    LoginRequestResult ret = new LoginRequestResult(LoginRequestResultType.RELOGIN);
                    Matcher m = REGEX_TOKEN_SC.matcher(body);
                    if (m.find())
                    {
                        String token = m.group(1);
                        ret.token = token;
                    }
                    result = new Result<LoginService.LoginRequestResult>(ret);
                }
                else if ("webview".equals(templateType))
                {
                    LoginRequestResult ret = new LoginRequestResult(LoginRequestResultType.WEBVIEW);
                    ret.body = body;
                    // baseUrl is built from the domain and login request URL resources and is kept
                    // as the base address for the returned body.
                    ret.baseUrl = "https://" + resources.getString(R.string.domain) + resources.getString(R.string.login_request_url);
                    result = new Result<LoginService.LoginRequestResult>(ret);
                }
                else
                {
                    // Any template type other than the three above becomes META_TAG_ERROR here
                    // rather than an exception.
                    result = new Result<LoginService.LoginRequestResult>(new LoginRequestResult(LoginRequestResultType.META_TAG_ERROR));
                }
                return result;
            }

            @Override
            public Result<LoginRequestResult> onParseFault(String body) throws MaintenanceException, ApiFaultException
            {
                // A body that cannot be parsed is reported the same way as an unknown meta tag.
                return new Result<LoginService.LoginRequestResult>(new LoginRequestResult(LoginRequestResultType.META_TAG_ERROR));
            }
        };
        return util.execute().value;
    }

    /**
     * Sends the credentials as a UTF-8 form post with permanent always set to on; relogin is added
     * only when requested, and the token goes out as sc_pm. A maintenance page is the only case
     * that throws MaintenanceException. A failing HTTP status comes back as a result, and a
     * network failure surfaces as an IOException.
     */
    public LoginApiResult login(Resources r, String loginId, String password, String token, boolean relogin)
            throws IOException, MaintenanceException, ApiFaultException
    {
        String url = "https://" + r.getString(R.string.domain) + r.getString(R.string.login_api_url);
        HttpClient client = AuthUtils.getHttpClient(r);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login_id", loginId));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("permanent", "on"));
        if (relogin)
        {
            params.add(new BasicNameValuePair("relogin", "true"));
        }
        params.add(new BasicNameValuePair("sc_pm", token));

        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        HttpResponse response = client.execute(request);
        LoginApiResult result;
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            Log.e(LOG, "server error. [statusCode=" + response.getStatusLine().getStatusCode() + "]");
            result = new LoginApiResult(LoginApiResultType.HTTP_ERROR);
        }
        else
        {
            String body = EntityUtils.toString(response.getEntity());

            // The whitespace-tolerant match accepts "{}" and " { } ". Any JSON object that has
            // members falls through to the meta tag checks.
            if (body.matches("\\s*\\{\\s*\\}\\s*"))
            {
                // {}なら成功
                result = new LoginApiResult(LoginApiResultType.OK);
            }
            else
            {
                // The error ID is checked before the template type, so a body that carries both is
                // reported as ERROR.
                Matcher m = REGEX_MESSAGE_ERROR_ID.matcher(body);
                if (m.find())
                {
                    String error = m.group(1);
                    result = new LoginApiResult(LoginApiResultType.ERROR);
                    result.errorMessage = error;
                }
                else
                {
                    m = REGEX_TEMPLATE_TYPE.matcher(body);
                    if (m.find())
                    {
                        String type = m.group(1);
                        // A webview reply returns at once with the raw body and the login API URL
                        // as its base. A maintenance reply throws with the same URL and body. Any
                        // other template type, or none at all, falls through to META_TAG_ERROR
                        // below.
                        if ("webview".equals(type))
                        {
                            result = new LoginApiResult(LoginApiResultType.WEBVIEW);
                            result.body = body;
                            result.baseUrl = url;
                            return result;
                        }
                        else if ("maintenance".equals(type))
                        {
                            throw new MaintenanceException(url, body);
                        }
                    }
                    result = new LoginApiResult(LoginApiResultType.META_TAG_ERROR);
                }
            }
        }
        return result;
    }

    public static enum LoginRequestResultType
    {
        HTTP_ERROR, META_TAG_ERROR, ALREADY_LOGED_IN, LOGIN, RELOGIN, WEBVIEW
    }

    /**
     * Unlike LoginApiResult, this class is not static, so each instance needs an enclosing
     * LoginService; the anonymous helper in loginRequest supplies one. token is set only for LOGIN
     * and RELOGIN, and body and baseUrl only for WEBVIEW.
     */
    public class LoginRequestResult
    {
        public LoginRequestResultType type;
        public String token;
        public String baseUrl;
        public String body;

        public LoginRequestResult(LoginRequestResultType type)
        {
            this.type = type;
        }
    }

    public static enum LoginApiResultType
    {
        HTTP_ERROR, META_TAG_ERROR, OK, ERROR, WEBVIEW
    }

    /**
     * errorMessage holds the ID captured from the error meta tag. body and baseUrl are filled only
     * for WEBVIEW.
     */
    public static class LoginApiResult
    {
        public LoginApiResultType type;
        public String errorMessage;
        public String baseUrl;
        public String body;

        public LoginApiResult(LoginApiResultType type)
        {
            this.type = type;
        }
    }
}
