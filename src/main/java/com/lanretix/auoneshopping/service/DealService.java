/*
 * Supplies lists of deal types, each a code paired with a display name. getDealInfo fetches them
 * through ApiCallUtil4HttpGet and maps each object in the response's "deal_info" array in order.
 * The two deprecated methods build fixed lists from string resources instead. DealInfo implements
 * Serializable with a fixed serialVersionUID and has a no-argument constructor, so its fields can
 * be filled in after construction.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DealService {
    private static final String LOG = "DealService";

    /**
     * 取引区分API実行
     *
     * @param resources リソース
     * @return 取引区分の一覧
     * @throws IOException 通信エラー
     * @throws InterruptedException 割り込み
     * @throws MaintenanceException メンテナンス中
     * @throws ApiFaultException API エラー
     */
    public static List<DealInfo> getDealInfo(final Resources resources) throws IOException, InterruptedException, MaintenanceException ,ApiFaultException {
        // Unlike the other services, this request is given a resource id for its URL rather than a
        // fully built string.
        ApiCallUtil4HttpGet<List<DealInfo>> request = new ApiCallUtil4HttpGet<List<DealInfo>>(resources, R.string.deal_api_url, LOG) {
            @Override
            protected List<DealInfo> parse(JSONObject jsonObject) throws JSONException {
                List<DealInfo> ret = new ArrayList<DealInfo>();

                // getJSONArray throws JSONException when "deal_info" is missing, so that case
                // fails the parse. A missing deal_type or deal_name only leaves an empty string,
                // because optString is used for those fields.
                for(JSONObject jsonItem : JsonUtil.toJSONObjectIterable(jsonObject.getJSONArray("deal_info"))) {
                    final DealInfo info = new DealInfo();
                    info.dealType = jsonItem.optString("deal_type");
                    info.dealName = jsonItem.optString("deal_name");
                    ret.add(info);
                }
                return ret;
            }
        };
        return request.execute().value;
    }

    @Deprecated
    public static List<DealInfo> getDealsAu(Resources resources) {
        List<DealInfo> list = new ArrayList<DealInfo>();
        // An empty code marks the all-deals entry, which is placed first; the remaining five
        // entries use single-letter codes, giving six items.
        list.add(new DealInfo("", resources.getString(R.string.label_deal_all)));
        list.add(new DealInfo("M", resources.getString(R.string.label_deal_M)));
        list.add(new DealInfo("r", resources.getString(R.string.label_deal_r)));
        list.add(new DealInfo("i", resources.getString(R.string.label_deal_i)));
        list.add(new DealInfo("P", resources.getString(R.string.label_deal_P)));
        list.add(new DealInfo("B", resources.getString(R.string.label_deal_B)));
        return list;
    }

    @Deprecated
    public static List<DealInfo> getDealsBidders(Resources resources) {
        List<DealInfo> list = new ArrayList<DealInfo>();
        // Holds the same entries as getDealsAu without "r" and "i", giving four items in the same
        // relative order.
        list.add(new DealInfo("", resources.getString(R.string.label_deal_all)));
        list.add(new DealInfo("M", resources.getString(R.string.label_deal_M)));
        list.add(new DealInfo("P", resources.getString(R.string.label_deal_P)));
        list.add(new DealInfo("B", resources.getString(R.string.label_deal_B)));
        return list;
    }

    public static class DealInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String dealType;
        public String dealName;

        /**
         * getDealInfo uses this constructor and then assigns dealType and dealName separately.
         */
        public DealInfo(){}

        public DealInfo(String dealType, String dealName) {
            this.dealType = dealType;
            this.dealName = dealName;
        }
    }
}
