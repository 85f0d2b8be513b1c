/*
 * Downloads the category ranking list and converts it into a RankingDto array with one entry per
 * category, each pairing a GoodsCategory with one Goods item. get builds the URL from the domain,
 * the ranking path and createQuery, and it sends the request through a client from AuthUtils. It
 * passes responses with a status below 400 to parse(HttpResponse), which reads the body into a
 * JSONObject for parse(JSONObject). Each failure is logged and reported as a null return rather
 * than thrown.
 */
package com.lanretix.auoneshopping.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dto.RankingDto;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.entity.GoodsCategory;
import com.lanretix.auoneshopping.util.AuthUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingService {
	private static final String LOG = "GoodsService";
	private Context mContext;

	public RankingService(Context context) {
		mContext = context;
	}
	public RankingDto[] get(){
		RankingDto[] dto = null;
		Resources resources = mContext.getResources();
		String query = createQuery();
		String url = "http://" + resources.getString(R.string.domain) + resources.getString(R.string.ranking_download_url) + query;
		HttpClient client = AuthUtils.getHttpClient(resources);
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			// Any status below 400 is treated as success and parsed, including 3xx responses.
			if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
				dto = parse(response);

			} else {
				Log.e(LOG, "server error");
			}
		} catch (Exception e) {
			Log.e(LOG, "error [" + e.toString() + "]");
		}
		return dto;
	}

	/**
	 * Always returns "?" with no parameters, so the URL ends in a bare "?".
	 */
	public String createQuery(){
		StringBuilder query = new StringBuilder();
		query.append("?");
		return query.toString();
	}

	public RankingDto[] parse(HttpResponse response){
		RankingDto[] dto = null;

		try {
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			dto = parse(json);

		} catch (ParseException e) {
			Log.e(LOG, "parse error.");
		} catch (JSONException e) {
			Log.e(LOG, "json error.");
		} catch (IOException e) {
			Log.e(LOG, "io error.");
		}
		return dto;
	}

	public RankingDto[] parse(String jsonStr){
		RankingDto[] dto = null;

		try {
			JSONObject json = new JSONObject(jsonStr);
			dto = parse(json);
		} catch (JSONException e) {
			Log.e(LOG, "json error.");
		}
		return dto;
	}

	/**
	 * The getX calls throw on any missing or mistyped field, and then the catch discards the whole
	 * array rather than returning the entries already built.
	 */
	public RankingDto[] parse(JSONObject json){
		RankingDto[] dto = null;
		try {
			JSONObject rankingTop = json.getJSONObject("rankTopInfo");
			JSONArray categoryInfo = rankingTop.getJSONArray("categInfo");
			int size = categoryInfo.length();
			// The array length equals the number of categInfo entries, kept in JSON order. An
			// empty categInfo gives a zero-length array, not null.
			dto  = new RankingDto[size];
			for (int i = 0; i < size; i++){
				JSONObject categInfo = categoryInfo.getJSONObject(i);
				RankingDto rankingDto = new RankingDto();
				rankingDto.category = new GoodsCategory();
				rankingDto.category.id = categInfo.getInt("categId");
				rankingDto.category.name = categInfo.getString("categName");
				rankingDto.category.order = categInfo.getInt("categOrder");
				JSONObject itemInfo = categInfo.getJSONObject("itemInfo");
				rankingDto.goods = new Goods();
				rankingDto.goods.id = itemInfo.getInt("itemId");
				rankingDto.goods.thumbnailURL = itemInfo.getString("thImageUrl");

				dto[i] = rankingDto;
			}
		} catch (JSONException e) {
			Log.e(LOG, "json error.");
			dto = null;
		}
		return dto;
	}
}
