/*
 * Performs one HTTP GET against a configured URL and turns the response into a typed Result or an
 * exception. execute builds the URL through the createParameter hook, sends it with the client
 * from AuthUtils, and passes a 200 body to parseResponse. parseResponse first tries JSON through
 * parseProc and the subclass's parse; otherwise it inspects HTML meta tags for an error id or a
 * template type. Non-200 responses without an error id go to onServerError. Non-JSON bodies
 * without an error id or a maintenance template go to onTemplateType or onParseFault. These hooks
 * throw ApiFaultException by default but can be overridden to return a Result.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;
import android.util.Log;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.util.AuthUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpGet処理の呼び出し
 * 
 */
public abstract class ApiCallUtil4HttpGet<T>
{
    // -------------------------------------------------
    // static
    // -------------------------------------------------
    /** リトライ回数 */
    static final int RETRY_MAX = 3;

    /** リトライ待ち */
    static final long RETRY_WAIT = 500L;

    /**
     * Captures the lowercase-letter content of a template.type meta tag; for example,
     * content="maintenance" gives "maintenance".
     */
    static Pattern REGEX_TEMPLATE_TYPE = Pattern
            .compile("meta\\s+name=\"template.type\"\\s+content=\"([a-z]+)\"");

    /**
     * Captures the alphanumeric content of a message.error.id meta tag; for example,
     * content="E100" gives "E100".
     */
    static Pattern REGEX_MESSAGE_ERROR_ID = Pattern
            .compile("meta\\s+name=\"message.error.id\"\\s+content=\"([a-zA-Z0-9]+)\"");

    // -------------------------------------------------
    // field
    // -------------------------------------------------
    /** ベースURL */
    String baseUrl;

    /** ログ名 */
    String logName;

    /** リトライ回数 */
    int retryMax;

    /** リトライ待ち */
    long retryWait;

    /** リソース */
    Resources resources;

    // -------------------------------------------------
    // protected class
    // -------------------------------------------------
    /**
     * HTTPで取得した結果
     * 
     */
    public static class Result<T>
    {
        /** 値 */
        public T value;

        /**
         * Set by the String constructor for an error result; value is set only by the other
         * constructor.
         */
        public String errorMessage;

        /** HTTP Body */
        public String body;

        public Result(T value)
        {
            this.value = value;
        }

        public Result(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }
    }

    // -------------------------------------------------
    // constructor
    // -------------------------------------------------

    /**
     * コンストラクタ
     * 
     * @param res resource
     * @param urlId URLのリソースID
     * 
     * @param logName ログ名
     */
    public ApiCallUtil4HttpGet(Resources res, int urlId, String logName)
    {
        // The path resource is appended directly after the domain, with no separator added between
        // them.
        this(res, "https://" + res.getString(R.string.domain) + res.getString(urlId), logName);
    }
    
    /**
     * コンストラクタ
     * 
     * @param res resource
     * @param baseUrl URL
     * 
     * @param logName ログ名
     */
    public ApiCallUtil4HttpGet(Resources res, String baseUrl, String logName)
    {
        this.resources = res;
        this.baseUrl = baseUrl;
        this.logName = logName;
    }
    
    // -------------------------------------------------
    // protect method
    // -------------------------------------------------

    /**
     * APIの結果をパースする
     * 
     * @param body HTTPレスポンス
     * @param url URL
     * @return 結果
     * @throws MaintenanceException メンテナンス
     * @throws ApiFaultException API呼び出しエラー
     */
    protected Result<T> parseResponse(String body, String url)
            throws MaintenanceException, ApiFaultException
    {
        Result<T> ret = null;
        try
        {
            JSONObject jsonObj = new JSONObject(body);
            // A body that is valid JSON returns here; the JSON and parse exceptions are caught
            // only to fall through to the HTML checks below.
            ret = parseProc(jsonObj);
            ret.body = body;
            return ret;
        }
        catch (ParseException e)
        {
        }
        catch (JSONException e)
        {
        }

        // The error-id check runs before the template check, so a page carrying both yields an
        // ApiFaultException with that id rather than a maintenance result.
        Matcher m = REGEX_MESSAGE_ERROR_ID.matcher(body);
        if (m.find())
        {
            String errorId = m.group(1);
            throw new ApiFaultException("returned error id", body, errorId);
        }
        
        String type = null;
        m = REGEX_TEMPLATE_TYPE.matcher(body);
        if (m.find())
        {
            type = m.group(1);
        }
        if (type != null)
        {
            // A maintenance template always throws and is never passed to onTemplateType.
            if ("maintenance".equals(type))
            {
                throw new MaintenanceException(url, body);
            }
            ret = onTemplateType(body, type);
        }
        else
        {
            ret = onParseFault(body);
        }
        // The Result returned by an overriding hook is dereferenced here to attach the raw body.
        ret.body = body;
        return ret;
    }

    /**
     * サーバエラー時呼ばれる
     * 
     * @param statusCode status code
     * @return 結果
     */
    public Result<T> onServerError(int statusCode) throws ApiFaultException
    {
        throw new ApiFaultException("status code=" + statusCode);
    }

    /**
     * パースエラー時呼ばれる
     * 
     * @param body body
     * @return 結果
     * @throws MaintenanceException メンテナンス
     * @throws ApiFaultException API呼び出しエラー
     */
    public Result<T> onParseFault(String body) throws MaintenanceException, ApiFaultException
    {
        throw new ApiFaultException("parse fault", body);
    }
    
    /**
     * テンプレートエラー時呼ばれる
     * 
     * @param body body
     * @return 結果
     * @throws MaintenanceException メンテナンス
     * @throws ApiFaultException API呼び出しエラー
     */
    public Result<T> onTemplateType(String body, String templateType)
            throws MaintenanceException, ApiFaultException
    {
        throw new ApiFaultException("template.type=" + templateType, body);
    }
    
    /**
     * URL組み立て
     * @param url 組み立てるURL
     * @return 組み立てたURL(基本ベースURLをそのまま返す)
     */
    public CharSequence createParameter(StringBuilder url)
    {
        // Subclasses append query parameters to the builder and return it; the default leaves the
        // base URL unchanged.
        return url;
    }
    
    // -------------------------------------------------
    // abstract method
    // -------------------------------------------------

    /**
     * パースする
     * 
     * @param obj JSONObject
     * @return 結果
     * @throws JSONException
     */
    protected abstract T parse(JSONObject obj) throws JSONException;

    /**
     * パースする
     * @param jsonObject json object
     * @return T
     * @throws JSONException exception
     */
    protected Result<T> parseProc(JSONObject jsonObject) throws JSONException
    {
        // Wraps the subclass's parsed value; overriding this allows a Result to be built from the
        // whole JSON object.
        return new Result<T>(parse(jsonObject));
    }
    
    // -------------------------------------------------
    // public method
    // -------------------------------------------------

    /**
     * 実行する
     * 
     * @return 結果
     * 
     * @throws InterruptedException
     * @throws IOException
     * @throws MaintenanceException
     * @throws ApiFaultException
     */
    public Result<T> execute() throws InterruptedException, IOException, MaintenanceException,
            ApiFaultException
    {
        HttpClient client = AuthUtils.getHttpClient(resources);
        // A fresh builder holding baseUrl is passed on each call, so appended parameters do not
        // build up across executions.
        String createdUrl = createParameter(new StringBuilder(baseUrl)).toString();
        HttpGet httpGet = new HttpGet(createdUrl);
        
        // Transport failures propagate from here as IOException; this class makes no retry.
        HttpResponse res = client.execute(httpGet);
        Result<T> result;
        if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        {
            String body = EntityUtils.toString(res.getEntity());
            // createdUrl is passed along so that a MaintenanceException can carry the URL that was
            // requested.
            result = parseResponse(body, createdUrl);
        }
        else
        {
            // The body is read even on a non-200 status, so an error page carrying an error id
            // becomes an ApiFaultException with that id before onServerError is called.
            String body = EntityUtils.toString(res.getEntity());
            Matcher m = REGEX_MESSAGE_ERROR_ID.matcher(body);
            if (m.find())
            {
                String errorId = m.group(1);
                throw new ApiFaultException("returned error id", body, errorId);
            }
            Log.e(logName, "server error. [statusCode=" + res.getStatusLine().getStatusCode() + "]");
            result = onServerError(res.getStatusLine().getStatusCode());
        }
        return result;
    }
}
