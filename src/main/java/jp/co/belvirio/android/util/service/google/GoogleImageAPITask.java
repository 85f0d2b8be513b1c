/*
 * Turns an image search response into a list of GoogleImage objects for the JSONAPITask pipeline.
 * A responseStatus of "200" yields one entry per element of responseData.results, possibly none;
 * any other status, or a JSONException from the structure or from a single result, yields null.
 */
package jp.co.belvirio.android.util.service.google;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import jp.co.belvirio.android.util.service.JSONAPITask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImageAPITask extends JSONAPITask<ArrayList<GoogleImage>>  {
	
	private static final String LOG = "GoogleImage";
	
	public GoogleImageAPITask(Context context, ProgressDialog progress) {
		super(context, progress);
	}
	
	@Override
	protected ArrayList<GoogleImage> parse(JSONObject json) {
		ArrayList<GoogleImage> list = new ArrayList<GoogleImage>();
		try {
			String responseStatus = json.getString("responseStatus");
			// The status is compared as a string, and getString converts a numeric 200 to "200",
			// so both forms match.
			if("200".equals(responseStatus)) {
				JSONObject responseData = json.getJSONObject("responseData");
				JSONArray results = responseData.getJSONArray("results");
				for(int i = 0; i < results.length(); i++) {
					JSONObject result = results.getJSONObject(i);
					GoogleImage entity = new GoogleImage(result);
					list.add(entity);
				}
			} else {
				Log.e(LOG,"http status error. response status is " + responseStatus);
				// null makes the base task report RESULT_FAILED.
				list = null;
			}
		} catch (JSONException e) {
			// One bad result discards the whole list, including entries already parsed.
			Log.e(LOG,"json parse error");
			list = null;
		}
		return list;
	}
	
}
