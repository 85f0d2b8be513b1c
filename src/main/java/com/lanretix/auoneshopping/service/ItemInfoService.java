/*
 * Downloads one product's full information by lot number and maps the JSON reply onto an ItemInfo
 * entity with its nested parts: images, time sale, review, icons, reservation, stock with SKU
 * options, and social links. getItemInfo leaves the HTTP call to an ApiCallUtil4HttpGet subclass
 * whose only job is to route the JSON back into this service's parse. Parsing uses opt accessors
 * throughout, so a missing field gives a default value instead of an error, and a nested object or
 * list is only built when the JSON carries it. The Resources passed in are used both for the URL
 * and for every DownloadableIcon created.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;
import android.util.Log;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.DownloadableIcon;
import com.lanretix.auoneshopping.entity.ItemInfo;
import com.lanretix.auoneshopping.entity.ItemInfo.ImageUrl;
import com.lanretix.auoneshopping.entity.ItemInfo.NameValue;
import com.lanretix.auoneshopping.entity.ItemInfo.ReservationInfo;
import com.lanretix.auoneshopping.entity.ItemInfo.ReviewInfo;
import com.lanretix.auoneshopping.entity.ItemInfo.SocialList;
import com.lanretix.auoneshopping.entity.ItemInfo.StockInfo;
import com.lanretix.auoneshopping.entity.ItemInfo.StockInfo.SkuOptionInfo;
import com.lanretix.auoneshopping.entity.ItemInfo.TimesaleInfo;
import com.lanretix.auoneshopping.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品情報サービス
 *
 */
public class ItemInfoService {

	private static final String LOG = "ItemInfoService";

    /**
     * リソース情報
     */
	Resources resources;

    /**
     * コンストラクタ
     *
     * @param resources     リソース情報
     */
	public ItemInfoService(Resources resources) {
		this.resources = resources;
	}

	/**
	 * 商品情報取得
	 *
     * @param lot_number    商品ID（ロットID）
     * @return              商品情報
	 */
	public ItemInfo getItemInfo(int lot_number)	throws IOException, InterruptedException, MaintenanceException, ApiFaultException {
		ApiCallUtil4HttpGet<ItemInfo> call = new ApiCallUtil4HttpGet<ItemInfo>(resources,
				"http://"
						+ resources.getString(R.string.domain)
						+ resources.getString(R.string.iteminfo_url, lot_number),
				LOG) {

			@Override
			protected ItemInfo parse(JSONObject json) throws JSONException {
				// The qualified call is needed because an unqualified parse(json) here would
				// resolve to this overriding method and recurse forever.
				return ItemInfoService.this.parse(json);
			}
		};
		// The method catches none of the exceptions it declares, so they all reach the caller.
		return call.execute().value;
	}

	/**
	 * Wraps parse(JSONObject) for raw text; malformed JSON is logged and gives null.
	 */
	public ItemInfo parse(String json) {
		ItemInfo dto = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			dto = parse(jsonObj);
        } catch(JSONException e) {
			Log.e(LOG, "json error.");
        }
        return dto;
    }

	public ItemInfo parse(JSONObject jsonObject)	throws JSONException {
		// A missing string field becomes an empty string and a missing number becomes 0 through
		// the opt accessors, so partial data still produces an entity.
		ItemInfo dto = new ItemInfo();

        JSONObject item_info = jsonObject.optJSONObject("itemsInfo");
        // Without itemsInfo, the ItemInfo just created is discarded and null is returned.
        if (item_info==null) {
        	dto = null;
        } else {
            dto.shop_name = item_info.optString("shop_name");
            dto.exhibit_id = item_info.optInt("exhibit_id");
            dto.exhibiter_id = item_info.optInt("exhibiter_id");
            JSONArray image_url = item_info.optJSONArray("image_url");
            // A missing or empty array leaves image_url unassigned instead of setting an empty
            // list; icons, deal_type_icons and both sku_select lists follow the same rule.
            if (image_url!=null && image_url.length() != 0) {
            	dto.image_url = new ArrayList<ImageUrl>();
            	for (JSONObject jobj : JsonUtil.toJSONObjectIterable(image_url)) {
					ImageUrl image_url_object = new ImageUrl();
					image_url_object.image = jobj.optString("image");
					image_url_object.thum = jobj.optString("thum");
					image_url_object.pop = jobj.optString("pop");

					dto.image_url.add(image_url_object);
				}
            }
            dto.item_title = item_info.optString("item_title");
            dto.current_price = item_info.optString("current_price");
            dto.usual_price = item_info.optString("usual_price");
            
            // timesale_info, review_info, reservation_info and stock_info are each created only
            // when their object is present; otherwise the field stays as the entity leaves it.
            JSONObject timesale_info = item_info.optJSONObject("timesale_info");
            if (timesale_info!=null) {
            	dto.timesale_info = new TimesaleInfo();
            	dto.timesale_info.timesale_st = timesale_info.optString("timesale_st");
            	dto.timesale_info.timesale_start_date = timesale_info.optString("timesale_start_date");
            	dto.timesale_info.timesale_end_date = timesale_info.optString("timesale_end_date");
            }
            dto.bp_value = item_info.optString("bp_value");
            dto.bp_rate = item_info.optString("bp_rate");
            dto.mg_value = item_info.optString("mg_value");
            
            JSONObject review_info = item_info.optJSONObject("review_info");
            if (review_info!=null) {
            	dto.review_info = new ReviewInfo();
            	dto.review_info.irv_campaign_flg = review_info.optString("irv_campaign_flg");
            	dto.review_info.rvavg = review_info.optString("rvavg");
            	dto.review_info.rvnum = review_info.optString("rvnum");
            	// The star icon is optional even when review_info exists, and its width and height
            	// fall back to 0 when absent.
            	JSONObject jobj = review_info.optJSONObject("rvstar_icon");
            	if (jobj!=null) {
            		DownloadableIcon downloadableIcon = new DownloadableIcon(resources);
            		downloadableIcon.url = jobj.optString("url");
            		downloadableIcon.width = jobj.optInt("width");
            		downloadableIcon.height = jobj.optInt("height");
            		dto.review_info.rvstar_icon = downloadableIcon;
            	}
            }
            
            // icons and deal_type_icons are built exactly alike, each entry becoming a
            // DownloadableIcon holding the same Resources.
            JSONArray icons = item_info.optJSONArray("icons");
            if (icons!=null && icons.length() != 0) {
            	dto.icons = new ArrayList<DownloadableIcon>();
            	for (JSONObject jobj : JsonUtil.toJSONObjectIterable(icons)) {
            		DownloadableIcon downloadableIcon = new DownloadableIcon(resources);
            		downloadableIcon.url = jobj.optString("url");
            		downloadableIcon.width = jobj.optInt("width");
            		downloadableIcon.height = jobj.optInt("height");
            		dto.icons.add(downloadableIcon);
				}
            }

            JSONArray deal_type_icons = item_info.optJSONArray("deal_type_icons");
            if (deal_type_icons!=null && deal_type_icons.length() != 0) {
            	dto.deal_type_icons = new ArrayList<DownloadableIcon>();
            	for (JSONObject jobj : JsonUtil.toJSONObjectIterable(deal_type_icons)) {
            		DownloadableIcon downloadableIcon = new DownloadableIcon(resources);
            		downloadableIcon.url = jobj.optString("url");
            		downloadableIcon.width = jobj.optInt("width");
            		downloadableIcon.height = jobj.optInt("height");
            		dto.deal_type_icons.add(downloadableIcon);
				}
            }

            JSONObject reservation_info = item_info.optJSONObject("reservation_info");
            if (reservation_info!=null) {
            	dto.reservation_info = new ReservationInfo();
            	dto.reservation_info.sales_start_date = reservation_info.optString("sales_start_date");
            	dto.reservation_info.tran_date = reservation_info.optString("tran_date");
            }

            JSONObject stock_info = item_info.optJSONObject("stock_info");
            if (stock_info!=null) {
            	dto.stock_info = new StockInfo();
            	dto.stock_info.request_flg = stock_info.optString("request_flg");
            	dto.stock_info.remain_num = stock_info.optInt("remain_num");
            	dto.stock_info.remain_num_string = stock_info.optString("remain_num_string");
            	dto.stock_info.sku_show_flg = stock_info.optString("sku_show_flg");

            	// SKU options are read only inside stock_info, so a sku_option_info placed at the
            	// top level of itemsInfo would be ignored.
            	JSONObject sku_option_info = stock_info.optJSONObject("sku_option_info");
            	if (sku_option_info!=null) {
            		dto.stock_info.sku_option_info = new SkuOptionInfo();
            		dto.stock_info.sku_option_info.seq_sku_id = sku_option_info.optString("seq_sku_id");

            		dto.stock_info.sku_option_info.name_0 = sku_option_info.optString("name_0");
                    JSONArray sku_select_0 = sku_option_info.optJSONArray("sku_select_0");
                    if (sku_select_0!=null && sku_select_0.length() != 0) {
                    	dto.stock_info.sku_option_info.sku_select_0 = new ArrayList<ItemInfo.NameValue>();
                    	for (JSONObject jobj : JsonUtil.toJSONObjectIterable(sku_select_0)) {
                    		NameValue nameValue = new NameValue();
                    		nameValue.value = jobj.optInt("value");
                    		nameValue.name = jobj.optString("name");
                    		dto.stock_info.sku_option_info.sku_select_0.add(nameValue);
						}
                    }

                    dto.stock_info.sku_option_info.name_1 = sku_option_info.optString("name_1");
                    JSONArray sku_select_1 = sku_option_info.optJSONArray("sku_select_1");
                    if (sku_select_1!=null && sku_select_1.length() != 0) {
                    	dto.stock_info.sku_option_info.sku_select_1 = new ArrayList<ItemInfo.NameValue>();
                    	for (JSONObject jobj : JsonUtil.toJSONObjectIterable(sku_select_1)) {
                    		NameValue nameValue = new NameValue();
                    		nameValue.value = jobj.optInt("value");
                    		nameValue.name = jobj.optString("name");
                    		dto.stock_info.sku_option_info.sku_select_1.add(nameValue);
						}
                    }

                    // Inner arrays that are missing or empty at the first two levels are skipped,
                    // not kept as empty lists, so positions can shift. Example: [[[1,2]],[],[[3]]]
                    // becomes [[[1,2]],[[3]]], and [[3]] moves from index 2 to index 1.
                    JSONArray value = sku_option_info.optJSONArray("value"); // 3D 配列アクセスをここだけサポート
                    if (value!=null && value.length()!=0) {
                    	dto.stock_info.sku_option_info.value = new ArrayList<List<List<Integer>>>();
                    	for (int idx1=0; idx1<value.length(); idx1++) {
                    		JSONArray jarray1 = value.optJSONArray(idx1);
                    		if (jarray1==null || jarray1.length()==0) {
                    			continue;
                    		}
                    		
                    		List<List<Integer>> value_first_axis = new ArrayList<List<Integer>>();
                    		for (int idx2=0; idx2<jarray1.length(); idx2++) {
                        		JSONArray jarray2 = jarray1.optJSONArray(idx2);
                        		if (jarray2==null || jarray2.length()==0) {
                        			continue;
                        		}
                        		List<Integer> value_second_axis = new ArrayList<Integer>();
                        		for (int idx3=0; idx3<jarray2.length(); idx3++) {
									// Leaf entries that cannot be read as numbers are stored as 0
									// rather than being skipped, so the innermost lists keep their
									// JSON length.
									int v = jarray2.optInt(idx3);
									value_second_axis.add(v);
								}
                        		
                        		value_first_axis.add(value_second_axis);
                        	}
                    		
                    		dto.stock_info.sku_option_info.value.add(value_first_axis);
                    	}
                    }
                    
                    // Only the outer level skips missing or empty rows; each string inside a row
                    // is kept through optString, so rows keep their JSON length even though row
                    // indices can shift.
                    JSONArray state = sku_option_info.optJSONArray("state"); // 2D 配列アクセスをここだけサポート
                    if (state!=null && state.length()!=0) {
                    	dto.stock_info.sku_option_info.state = new ArrayList<List<String>>();
                    	for (int idx1=0; idx1<state.length(); idx1++) {
                    		JSONArray jarray1 = state.optJSONArray(idx1);
                    		if (jarray1==null || jarray1.length()==0) {
                    			continue;
                    		}

                    		List<String> value_first_axis = new ArrayList<String>();
                    		for (int idx2=0; idx2<jarray1.length(); idx2++) {
								String s = jarray1.optString(idx2);
								value_first_axis.add(s);
                        	}

                    		dto.stock_info.sku_option_info.state.add(value_first_axis);
                    	}
                    }
            	}
            }

             JSONArray social_list = item_info.optJSONArray("social_list");
             // Unlike the other lists, social_list is assigned a new list before iterating, so it
             // is set even when there are no entries.
             dto.social_list = new ArrayList<SocialList>();
             for (JSONObject jobj : JsonUtil.toJSONObjectIterable(social_list)) {
               SocialList socialList = new SocialList();
               socialList.name = jobj.optString("name");
               socialList.url = jobj.optString("url");
               dto.social_list.add(socialList);
             }
            // Read last, but like the other top-level strings it becomes an empty string when
            // absent.
            dto.ship_fee_string = item_info.optString("ship_fee_string");
        }
        return dto;
	}

}
