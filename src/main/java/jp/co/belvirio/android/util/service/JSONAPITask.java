/*
 * Fetches a URL on a background thread, reads the body as one JSON object, hands it to the
 * subclass parse method and reports the typed result to a Handler. onPreExecute shows the optional
 * progress dialog, doInBackground calls connect with the first URL argument, and onPostExecute
 * dismisses the dialog and sends a Message whose what is RESULT_SUCCESS with the result in obj, or
 * RESULT_FAILED. setCallback must be called before execute, because onPostExecute always calls the
 * handler.
 */
package jp.co.belvirio.android.util.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import jp.co.belvirio.android.util.http.CustomHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONAPITask<T> extends AsyncTask<String,Integer,T> {
	
	private static final String LOG = "JSONAPITask";
	public static final int RESULT_FAILED = 0;
	public static final int RESULT_SUCCESS = 1;
	private ProgressDialog mProgressDialog;
	protected Handler mCallback;
	
	public void setCallback(Handler callback) {
		this.mCallback = callback;
	}
	
	public JSONAPITask(Context context, ProgressDialog progress) {
		this.mProgressDialog = progress;
	}
	@Override
	protected void onPreExecute() {
		if(this.mProgressDialog != null) {
			this.mProgressDialog.setMessage("API接続中");
			this.mProgressDialog.setProgress(0);
			this.mProgressDialog.show();
		}
	}
	@Override
	protected T doInBackground(String... params) {
		// Only the first URL is used; any further arguments are ignored.
		String url = params[0];
		return this.connect(url);
	}
	/**
	 * Every failure path ends in null, which the caller treats as failure: a non-200 status, a
	 * protocol or network error, malformed JSON or any exception thrown by parse is only logged.
	 */
	private T connect(String url) {
		try {
			Log.i(LOG, "connect to [" + url +"]");
			CustomHttpClient client = new CustomHttpClient();
			HttpResponse response = client.get(url);
			Log.i(LOG, "receive completed.");
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
				Log.i(LOG, "begin parse.");
				T result = this.parse(json);
				Log.i(LOG, "parse completed.");
				return result;
			} else {
				Log.e(LOG,"xx ERROR_INVALID_STATUS xx");
				Log.e(LOG,"status code is "+response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			Log.e(LOG,"xx ERROR_INVALID_PROTOCOL xx");
			Log.e(LOG, String.valueOf(e.getMessage()));
		} catch (IOException e) {
			Log.e(LOG,"xx ERROR_NOT_RESPONSE xx");
			Log.e(LOG, String.valueOf(e.getMessage()));
		} catch (JSONException e) {
			Log.e(LOG,"xx ERROR_INVALID_DATA xx");
			Log.e(LOG, String.valueOf(e.getMessage()));
		} catch (Exception e) {
			Log.e(LOG,"xx YOKUwAKARANAI ERROR xx");
			Log.e(LOG, String.valueOf(e.getMessage()));
		}
		return null;
	}
	/** parse処理 */
	protected abstract T parse(JSONObject json);
	
	@Override
	protected void onPostExecute(T result) {
		if(this.mProgressDialog != null) {
			this.mProgressDialog.dismiss();
		}
		// 結果をHandlerへ通知する
		Message message = new Message();
		if(result == null) {
			message.what = RESULT_FAILED;
		} else {
			message.what = RESULT_SUCCESS;
			message.obj = result;
		}
		// handleMessage is called directly on the UI thread rather than queued, so the handler
		// runs before this method returns.
		this.mCallback.handleMessage(message);
	}
}
