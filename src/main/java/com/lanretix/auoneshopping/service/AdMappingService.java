/*
 * Loads an AdMapping from JSON text. getAdMapping reads a raw resource as UTF-8 into one string.
 * The String overload of parse turns that string into a JSONObject and passes it to the JSONObject
 * overload, which builds the top slots and the category list. The String and HttpResponse
 * overloads log failures and return null instead of throwing, so callers must handle a null
 * result.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;
import android.util.Log;

import com.lanretix.auoneshopping.entity.AdMapping;
import com.lanretix.auoneshopping.util.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMappingService
{
	private static final String LOG = "AdMappingService";
	
	/** リソース */
	Resources resources;
	
	/**
	 * コンストラクタ
	 * @param resources
	 */
	public AdMappingService(Resources resources)
	{
		this.resources = resources;
	}
	
	/**
	 * AdMapping取得
	 * @return
	 */
	public AdMapping getAdMapping(int id) throws IOException
	{
		// Yields null, not an exception, when the resource text is not valid JSON, because
		// parse(String) catches the JSONException.
		String json = getResourceString(resources, id, "UTF-8");
		AdMapping adMapping = parse(json);
		return adMapping;
	}
	
	private static String getResourceString(Resources resources, int rawResourceId, String encoding) throws IOException
	{
		InputStream in  = resources.openRawResource(rawResourceId);
		return convertStreamToString(in, encoding);
	}
	
	private static String convertStreamToString(InputStream in, String encoding) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
		StringBuffer buf = new StringBuffer();
		String line;
		// Reads line by line and appends with no separator, so line breaks are dropped from the
		// result.
		for (;;) {
			line = reader.readLine();
			if (line == null) {
				break;
			}
			buf.append(line);
		}
		return buf.toString();
	}
	
	
	@Deprecated
	public AdMapping parse(HttpResponse response)
	{
		JSONObject jsonObj;
		AdMapping adMapping = null;
		try {
			// Reads the whole response entity as a string before JSON parsing; each kind of
			// failure is only logged.
			jsonObj = new JSONObject(EntityUtils.toString(response.getEntity()));
			adMapping = this.parse(jsonObj);
		} catch (ParseException e) {
			Log.e(LOG, "parse error.");
		} catch (JSONException e) {
			Log.e(LOG, "json error.");
		} catch (IOException e) {
			Log.e(LOG, "io error.");
		}
		return adMapping;
	}

	public AdMapping parse(String json)
	{
		AdMapping adMapping = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			adMapping = this.parse(jsonObj);
		} catch (JSONException e) {
			Log.e(LOG, "json error.");
		}
		return adMapping;
	}

	public AdMapping parse(JSONObject jsonObj) throws JSONException
	{
		/* top */
		JSONObject jsonTop = jsonObj.getJSONObject("top");
		// getJSONObject on the line above throws if "top" is missing, which makes this overload
		// throw and its callers return null; missing top1 to top3 values become 0 through optInt.
		AdMapping.Top top = new AdMapping.Top();
		top.top1 = jsonTop.optInt("top1");
		top.top2 = jsonTop.optInt("top2");
		top.top3 = jsonTop.optInt("top3");

		/* category */
		JSONArray jsonCategories = jsonObj.optJSONArray("category");
		// The category array is read with optJSONArray, so it may be absent; missing fields in
		// each entry also default to 0.
		List<AdMapping.Category> categoryList = new ArrayList<AdMapping.Category>();
		for (JSONObject jsonCategory : JsonUtil.toJSONObjectIterable(jsonCategories))
		{
			AdMapping.Category category = new AdMapping.Category();
			category.master_id = jsonCategory.optInt("master_id");
			category.top_category_id = jsonCategory.optInt("top_category_id");
			category.layer = jsonCategory.optInt("layer");
			categoryList.add(category);
		}

		/* return */
		AdMapping adMapping = new AdMapping();
		adMapping.top = top;
		adMapping.category = categoryList;
		return adMapping;
	}
	
}
