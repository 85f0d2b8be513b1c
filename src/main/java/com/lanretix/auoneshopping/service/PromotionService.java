/*
 * Fetches promotion data from the shopping API and turns its JSON into Promotion objects.
 * getPromotion builds a GET URL from the domain resource and a master id, and it hands parsing to
 * an anonymous ApiCallUtil4HttpGet whose parse delegates to this class's JSON parser.
 * getKeywordPromotion first asks a keyword endpoint for a master id and then reuses getPromotion
 * with it, so a keyword lookup makes two requests in sequence.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;
import android.util.Log;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.Promotion;
import com.lanretix.auoneshopping.util.JsonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionService {
	private static final String LOG = "PromotionService";
	Resources resources;
	public PromotionService(Resources resources){
		this.resources = resources;
	}

	public Promotion getPromotion(int master_id) throws IOException, InterruptedException, MaintenanceException, ApiFaultException{
		ApiCallUtil4HttpGet<Promotion> promotionRequest = new ApiCallUtil4HttpGet<Promotion>(resources, "http://" + resources.getString(R.string.domain) + resources.getString(R.string.promotion_url, master_id), LOG) {
			@Override
			protected Promotion parse(JSONObject jsonObject) throws JSONException {
				return PromotionService.this.parse(jsonObject);
			}
		};
		Promotion promotion = promotionRequest.execute().value;
		
		return promotion;
	}

	/**
	 * Returns null when the string is not valid JSON, and the error is only logged.
	 */
	Promotion parse(String jsonStr){
		Promotion promotion = null;

		try {
			JSONObject json = new JSONObject(jsonStr);
			promotion = parse(json);
			
		} catch (JSONException e) {
			Log.e(LOG, "json error.");
		}
		return promotion;
	}
	Promotion parse(JSONObject json) throws JSONException{
		Promotion promotion = new Promotion();

		// optInt yields 0 when show_num is missing or not numeric.
		promotion.show_num = json.optInt("show_num");
		
		JSONArray promos = json.optJSONArray("promos");
		// The list is created before the loop, so it is empty rather than null when the array has
		// no entries.
		promotion.promos = new ArrayList<Promotion.Promo>();
		for (JSONObject promoJson: JsonUtil.toJSONObjectIterable(promos)) {
			Promotion.Promo promo = new Promotion.Promo();
			// optString returns "" for a missing key, so each text and URL field is a string even
			// when the server omits it.
			promo.text1     = promoJson.optString("text1");
			promo.text2     = promoJson.optString("text2");
			promo.text3     = promoJson.optString("text3");
			promo.text4     = promoJson.optString("text4");
			promo.text5     = promoJson.optString("text5");
			promo.link_url  = promoJson.optString("link_url");
			promo.image_url = promoJson.optString("image_url");
			promo.image_url2 = promoJson.optString("image_url2");
			promo.image_url3 = promoJson.optString("image_url3");
			promo.image_url4 = promoJson.optString("image_url4");
			promo.image_url5 = promoJson.optString("image_url5");
			promotion.promos.add(promo);
		}
		return promotion;
	}

	public Promotion getKeywordPromotion(String word) throws IOException, InterruptedException, MaintenanceException, ApiFaultException{
		// The keyword is percent-encoded as Shift_JIS bytes. An unsupported charset throws
		// UnsupportedEncodingException, which is an IOException.
		String encodedWord = URLEncoder.encode(word, "SJIS");

		ApiCallUtil4HttpGet<String> keywordPromotionIdRequest = new ApiCallUtil4HttpGet<String>(resources, "http://" + resources.getString(R.string.domain) + resources.getString(R.string.keyword_promotion_url, encodedWord), LOG) {
			@Override
			protected String parse(JSONObject jsonObject) throws JSONException {
				// A missing master_id becomes "", which the numeric check below rejects.
				String master_id = jsonObject.optString("master_id");
				return master_id;
			}
		};
		String master_id_str = keywordPromotionIdRequest.execute().value;
		int master_id;
		Promotion promotion = null;
		try {
			// For example, "" or "abc" makes parseInt throw, so the method returns null and makes
			// no second request.
			master_id = Integer.parseInt(master_id_str);
		} catch (NumberFormatException e) {
			// master_id が数値でなければプロモーションなし
			return promotion;
		}
		promotion = getPromotion(master_id);

		return promotion;
	}
}
