/*
 * Fetches related-product categories and a short product detail from the server over HTTP GET, and
 * turns the JSON replies into DTOs. Each of the two searches builds a URL from the domain and path
 * string resources plus a query, runs it on the client from AuthUtils, and then hands the response
 * through a chain of parse overloads: HttpResponse to String to JSONObject. Every failure along
 * the way is logged and turned into a null result, so callers get either a fully built result or
 * null. The only state is the Context used to reach resources.
 */
package com.lanretix.auoneshopping.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dto.CategoryDto;
import com.lanretix.auoneshopping.dto.SimpleDetailGoodsDto;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.entity.GoodsCategory;
import com.lanretix.auoneshopping.util.AuthUtils;

import java.io.IOException;

import jp.co.belvirio.android.util.utils.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 関連商品サービス
 *
 */
public class GoodsService {
	private static final String LOG = "GoodsService";

	/**
	 * Used only to reach Resources, both for the URL parts and for building the HTTP client.
	 */
	private Context mContext;

	/**
	 * コンストラクタ
	 * 
	 * @param context		コンテキスト
	 */
	public GoodsService(Context context) {
		mContext = context;
	}

	/**
	 * 関連商品の検索を行う
	 * 
	 * @param itemID		商品ID（ロットID）
	 * @return				関連カテゴリ（配列）
	 */
	public CategoryDto[] search(int itemID) {
		// Passing null leaves the category_id parameter out of the query altogether, so the
		// request carries no category filter.
		return search(itemID, null);
	}

	/**
	 * 特定のカテゴリIDの関連商品の検索を行う
	 * 
	 * @param itemID		商品ID（ロットID）
	 * @param categoryID	カテゴリID
	 * @return				関連カテゴリ（配列）
	 */
	public CategoryDto[] search(int itemID, int[] categoryID) {
		Resources resources = mContext.getResources();
		StringBuilder sb = new StringBuilder();
		// The scheme, domain resource, path resource and query are joined as they are, with no
		// separator added, so the resources must supply any slashes themselves.
		sb.append("http://")
			.append(resources.getString(R.string.domain))
				.append(resources.getString(R.string.goods_search_url))
					.append(createQuery(itemID, categoryID));
		String url = sb.toString();

		HttpClient httpClient = AuthUtils.getHttpClient(mContext.getResources());
		CategoryDto[] categories = null;

		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			// Any status below 400 is handed to parse; 4xx and 5xx responses are only logged and
			// leave the result null.
			if(response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
				categories = parse(response);
			} else {
				Log.e(LOG, "server error. [statusCode=" + response.getStatusLine().getStatusCode() + "]");
			}
		} catch(Exception e) {
			// Every exception, runtime ones included, ends here and the method returns null, so a
			// null result covers network, status and parse failures alike; exceptions without a
			// message are not logged at all.
			if(e.getMessage() != null) {
				Log.e(LOG, "error [" + e.getMessage() + "]");
			}
		}

		return categories;
	}

	/**
	 * 商品の（簡易）詳細情報を取得する
	 * 
	 * @param itemId		商品ID（ロットID）
	 * @return				商品の（簡易）詳細情報
	 */
	public SimpleDetailGoodsDto searchSimpleDetail(int itemId) {
		Resources resources = mContext.getResources();
		StringBuilder sb = new StringBuilder();
		sb.append("http://")
			.append(resources.getString(R.string.domain))
				.append(resources.getString(R.string.goods_simple_detail_search_url))
					.append(createQuery(itemId));
		String url = sb.toString();

		// Same request flow as search, but it targets the simple-detail path and builds its query
		// with the single-argument createQuery.
		HttpClient httpClient = AuthUtils.getHttpClient(mContext.getResources());
		SimpleDetailGoodsDto goods = null;

		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			if(response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
				goods = parseSimpleDetail(response);
			} else {
				Log.e(LOG, "#searchSimpleDetail server error");
			}
		} catch(Exception e) {
			if(e.getMessage() != null) {
				Log.e(LOG, "error [" + e.getMessage() + "]");
			}
		}

		return goods;
	}

	/**
	 * 関連商品のクエリを生成する
	 * 
	 * @param itemID		商品ID（ロットID）
	 * @param categoryID	カテゴリID
	 * @return				関連商品のクエリ
	 */
	public String createQuery(int itemID, int[] categoryID) {
		StringBuilder sb = new StringBuilder();
		// Example: itemID 123 with categoryID {4, 7} gives
		// "?item_id=123&tf=android&category_id=4,7", while a null categoryID stops after
		// "&tf=android".
		sb.append("?item_id=").append(itemID);
		sb.append("&tf=android");
		if(categoryID != null) {
			sb.append("&category_id=");
			for(int i = 0, l = categoryID.length; i < l; i++) {
				sb.append(categoryID[i]);
				// Adds the comma after every id but the last, so there is no trailing comma; an
				// empty array still appends a bare "category_id=" with no ids.
				if(i < l - 1) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 関連商品のレスポンス情報を解析する
	 * 
	 * @param response		レスポンス情報
	 * @return				関連カテゴリ（配列）
	 */
	public CategoryDto[] parse(HttpResponse response) {
		CategoryDto[] dtos = null;
		try {
			// The body is run through StringUtils.removeHtml before JSON parsing, and each kind of
			// failure is logged separately and yields null.
			String responseString = StringUtils.removeHtml(EntityUtils.toString(response.getEntity()));

			JSONObject jsonObj = new JSONObject(responseString);

			dtos = parse(jsonObj);
		} catch(ParseException e) {
			Log.e(LOG, "parse error. " + e.getMessage());
		} catch(JSONException e) {
			Log.e(LOG, "json error. " + e.getMessage());
		} catch(IOException e) {
			Log.e(LOG, "io error. " + e.getMessage());
		}
		return dtos;
	}

	/**
	 * 関連商品のレスポンス情報を解析する
	 * 
	 * @param json		JSON形式文字列
	 * @return			関連カテゴリ（配列）
	 */
	public CategoryDto[] parse(String json) {
		// Meant for a body that has already been read; only JSON errors can occur here, and they
		// give null without logging their message.
		String string = StringUtils.removeHtml(json);
		CategoryDto[] dtos = null;
		try {
			JSONObject jsonObj = new JSONObject(string);
			
			dtos = parse(jsonObj);
		} catch(JSONException e) {
			Log.e(LOG, "json error.");
		}
		return dtos;
	}

	/**
	 * 関連商品のレスポンス情報を解析する
	 * 
	 * @param jsonObject	JSONオブジェクト
	 * @return				関連カテゴリ（配列）
	 */
	public CategoryDto[] parse(JSONObject jsonObject) {
		CategoryDto[] dtos = null;
		try {
			// Expects itemMapInfo.categInfo[] with categId, categOrder and itemInfo[], and each
			// item having itemId, itemOrder and thImageUrl; all of them are read with get methods,
			// so any missing key throws.
			JSONObject mapInfo = jsonObject.getJSONObject("itemMapInfo");
			JSONArray categories = mapInfo.getJSONArray("categInfo");
			int categoryCount = categories.length();
			// Arrays are sized from the JSON lengths and filled in JSON order; categOrder and
			// itemOrder are copied as they are and are not used for sorting.
			dtos = new CategoryDto[categoryCount];
			for(int i = 0; i < categoryCount; i++) {
				JSONObject categoryInfo = categories.getJSONObject(i);
				CategoryDto dto = new CategoryDto();

				dto.category = new GoodsCategory();
				dto.category.id = categoryInfo.getInt("categId");
				dto.category.order = categoryInfo.getInt("categOrder");

				JSONArray goods = categoryInfo.getJSONArray("itemInfo");
				int goodsCount = goods.length();
				dto.goods = new Goods[goodsCount];

				for(int j = 0; j < goodsCount; j++) {
					JSONObject item = goods.getJSONObject(j);
					dto.goods[j] = new Goods();
					dto.goods[j].id = item.getInt("itemId");
					dto.goods[j].order = item.getInt("itemOrder");
					dto.goods[j].thumbnailURL = item.getString("thImageUrl");
				}

				dtos[i] = dto;
			}
		} catch(JSONException e) {
			Log.e(LOG, "json error." + (e.getMessage() != null ? e.getMessage() : ""));
			// The partly filled array is dropped, so a single malformed item makes the whole
			// result null rather than a shorter array.
			dtos = null;
		}
		return dtos;
	}

	/**
	 * 商品の（簡易）詳細情報のレスポンス情報を解析する
	 * 
	 * @param response		レスポンス情報
	 * @return				商品の（簡易）詳細情報
	 */
	public SimpleDetailGoodsDto parseSimpleDetail(HttpResponse response) {
		SimpleDetailGoodsDto dto = null;
		try {
			// Mirrors parse(HttpResponse): the HTML is stripped, then the JSON is parsed, and each
			// failure type is logged and returns null.
			String responseString = StringUtils.removeHtml(EntityUtils.toString(response.getEntity()));

			JSONObject jsonObj = new JSONObject(responseString);

			dto = parseSimpleDetail(jsonObj);
		} catch(ParseException e) {
			Log.e(LOG, "parse error.");
		} catch(JSONException e) {
			Log.e(LOG, "json error.");
		} catch(IOException e) {
			Log.e(LOG, "io error.");
		}
		return dto;
	}

	/**
	 * 商品の（簡易）詳細情報のレスポンス情報を解析する
	 * 
	 * @param json			JSON形式文字列
	 * @return				商品の（簡易）詳細情報
	 */
	public SimpleDetailGoodsDto parseSimpleDetail(String json) {
		SimpleDetailGoodsDto dto = null;
		try {
			String string = StringUtils.removeHtml(json);

			JSONObject jsonObj = new JSONObject(string);

			dto = parseSimpleDetail(jsonObj);
		} catch(JSONException e) {
			Log.e(LOG, "json error.");
		}
		return dto;
	}

	/**
	 * 商品の（簡易）詳細情報のレスポンス情報を解析する
	 * 
	 * @param jsonObject	JSONオブジェクト
	 * @return				商品の（簡易）詳細情報
	 */
	public SimpleDetailGoodsDto parseSimpleDetail(JSONObject jsonObject) {
		SimpleDetailGoodsDto goods = null;
		try {
			// itemInfo and all its fields, including the imageUrl array, are read with get
			// methods, so any missing key raises JSONException and the whole detail becomes null.
			JSONObject itemInfo = jsonObject.getJSONObject("itemInfo");
			if(itemInfo != null) {
				goods = new SimpleDetailGoodsDto();
				goods.id = itemInfo.getInt("itemId");
				goods.price = itemInfo.getString("itemPrice");
				goods.pageURL = itemInfo.getString("itemUrl");
				goods.itemTitle = itemInfo.getString("itemTitle");

				JSONArray imageUrls = itemInfo.getJSONArray("imageUrl");
				int imageUrlCount = imageUrls.length();
				// The image list keeps the JSON order and length, so an empty imageUrl array gives
				// a zero-length array rather than null.
				goods.imageURLs = new String[imageUrlCount];
				for(int i = 0; i < imageUrlCount; i++) {
					goods.imageURLs[i] = imageUrls.getString(i);
				}
			}
		} catch(JSONException e) {
			Log.e(LOG, "json error." + (e.getMessage() != null ? e.getMessage() : ""));
			goods = null;
		}
		return goods;
	}

	/**
	 * 商品の（簡易）詳細情報のクエリを生成する
	 * 
	 * @param exhibitId		商品ID（ロットID）
	 * @return				商品の（簡易）詳細情報のクエリ
	 */
	private String createQuery(int exhibitId) {
		StringBuilder sb = new StringBuilder();
		// The simple-detail endpoint takes the id as exhibit_id, unlike the item_id used by
		// createQuery(int, int[]).
		sb.append("?exhibit_id=").append(exhibitId);
		sb.append("&tf=android");
		return sb.toString();
	}
}
