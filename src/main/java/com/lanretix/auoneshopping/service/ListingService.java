/*
 * Runs a product listing search against the server and turns its JSON reply into a ListtingResult.
 * listing builds an anonymous ApiCallUtil4HttpGet: its createParameter hook builds the query
 * string from the method's arguments, and its parse hook hands the JSON back to this class's
 * parse. parse reads the totals, builds one ListingGoods per entry of the items array together
 * with its icons, and collects sub-categories when the reply has any. createURL is used by parse
 * for image links and turns empty or malformed text into null.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;
import android.util.Log;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.Category;
import com.lanretix.auoneshopping.entity.DownloadableIcon;
import com.lanretix.auoneshopping.entity.ListingFilterInfo;
import com.lanretix.auoneshopping.entity.ListingGoods;
import com.lanretix.auoneshopping.util.JsonUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingService
{
    private static final String LOG = "ListingService";

    /**
     * Every argument may be null, and a null one is simply left out of the query. Exceptions
     * raised by the helper's execute are not caught here and reach the caller.
     */
    public ListtingResult listing(final Resources r, final Integer categId,
            final String keyword, final String order, final Integer page, final ListingFilterInfo info)
            throws IOException, InterruptedException, MaintenanceException, ApiFaultException
    {
        // The helper is given the search URL string resource and this class's log tag. The
        // anonymous subclass only decides how the query is built and how the JSON reply is read.
        ApiCallUtil4HttpGet<ListtingResult> util = new ApiCallUtil4HttpGet<ListtingResult>(r, R.string.listing_search_url, LOG)
        {
            @Override
            protected ListtingResult parse(JSONObject json) throws JSONException
            {
                // resources is a field of the helper, not of this class; it is passed on so that
                // parse can build icons.
                return ListingService.this.parse(json, resources);
            }

            @Override
            public CharSequence createParameter(StringBuilder sb)
            {
                try
                {
                    // These three flags are sent on every request. Every later parameter begins
                    // with an ampersand, so this prefix must come first to supply the leading
                    // question mark.
                    sb.append("?srm=Y&non_gr=ex&e_scope=O");
                    if (categId != null)
                    {
                        sb.append("&categ_id=" + String.valueOf(categId));
                    }
                    if (keyword != null)
                    {
                        sb.append("&keyword=");
                        // Free text is percent-encoded in Shift_JIS rather than UTF-8, and
                        // URLEncoder turns a space into a plus sign.
                        sb.append(URLEncoder.encode(keyword, "Shift_JIS"));
                    }
                    if (page != null)
                    {
                        sb.append("&page=" + String.valueOf(page));
                    }
                    // Filter options are read only when a ListingFilterInfo is given. Each true
                    // flag adds one fixed parameter, and the price bounds and deal type are
                    // appended as their string forms; for example, priceMin 1000 and priceMax 5000
                    // give &clow=1000&chigh=5000.
                    if (info != null)
                    {
                        if (info.notKeyword != null)
                        {
                            sb.append("&not_keyword=");
                            sb.append(URLEncoder.encode(info.notKeyword, "Shift_JIS"));
                        }
                        if (info.filter_sff)
                        {
                            sb.append("&sff=Y");
                        }
                        if (info.filter_mbglow)
                        {
                            sb.append("&mbglow=0.1");
                        }
                        if (info.filter_ts_scope)
                        {
                            sb.append("&ts_scope=O");
                        }
                        if (info.filter_ct)
                        {
                            sb.append("&ct=Y");
                        }
                        if (info.filter_rvcf)
                        {
                            sb.append("&rvcf=Y");
                        }
                        if (info.filter_st2)
                        {
                            sb.append("&st2=T,IC,SKEY");
                        }
                        if (info.priceMin != null)
                        {
                            sb.append("&clow=").append(info.priceMin);
                        }
                        if (info.priceMax != null)
                        {
                            sb.append("&chigh=").append(info.priceMax);
                        }
                        if (info.dealType != null)
                        {
                            sb.append("&dt=").append(info.dealType);
                        }
                    }
                    if (order != null)
                    {
                        sb.append("&sort1=");
                        sb.append(URLEncoder.encode(order, "Shift_JIS"));
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    // If the charset is refused, the message is logged and whatever was appended
                    // before the failing step is still returned as the query.
                    Log.e(logName, e.getMessage());
                }
                return sb;
            }
        };
        return util.execute().value;
    }

    /**
     * total_count, total_page and items are read with get calls, which throw JSONException when
     * the key is missing. Every field inside an item is read with an opt call, so a missing value
     * becomes an empty string, zero or null instead of failing the parse.
     */
    ListtingResult parse(JSONObject json, Resources r) throws JSONException
    {
        ListtingResult ret = new ListtingResult();

        ret.totalCount = json.getInt("total_count");
        ret.totalPage = json.getInt("total_page");

        for (JSONObject jsonItem : JsonUtil.toJSONObjectIterable(json.getJSONArray("items")))
        {
            ListingGoods item = new ListingGoods();
            item.seqExhibitId = jsonItem.optInt("seq_exhibit_id");
            // An empty or malformed image address leaves imageUrl null rather than raising an
            // exception.
            item.imageUrl = createURL(jsonItem.optString("image_url"));
            item.itemTitle = jsonItem.optString("item_title");
            item.usualPrice = jsonItem.optString("usual_price");
            item.currentPrice = jsonItem.optString("current_price");
            item.bpValue = jsonItem.optString("bp_value");
            item.bpRate = jsonItem.optString("bp_rate");
            item.mgValue = jsonItem.optString("mg_value");
            // Status icons and deal type icons are read the same way: each array element becomes
            // one DownloadableIcon with its url, width and height, and the icons are added in
            // array order.
            for (JSONObject obj : JsonUtil.toJSONObjectIterable(jsonItem.optJSONArray("status_icons")))
            {
                DownloadableIcon icon = new DownloadableIcon(r);
                icon.url = obj.optString("url");
                icon.width = obj.optInt("width");
                icon.height = obj.optInt("height");
                item.statusIcons.add(icon);
            }
            for (JSONObject obj : JsonUtil.toJSONObjectIterable(jsonItem.optJSONArray("deal_type_icons")))
            {
                DownloadableIcon icon = new DownloadableIcon(r);
                icon.url = obj.optString("url");
                icon.width = obj.optInt("width");
                icon.height = obj.optInt("height");
                item.dealTypeIcons.add(icon);
            }
            item.rvavg = jsonItem.optString("rvavg");
            item.rvnum = jsonItem.optString("rvnum");
            JSONObject rvstarIcon = jsonItem.optJSONObject("rvstar_icon");
            // The rating star icon is a single object rather than an array, so rvstarIcon is set
            // only when that key is present.
            if (rvstarIcon != null)
            {
                DownloadableIcon icon = new DownloadableIcon(r);
                icon.url = rvstarIcon.optString("url");
                icon.width = rvstarIcon.optInt("width");
                icon.height = rvstarIcon.optInt("height");
                item.rvstarIcon = icon;
            }
            item.shopName = jsonItem.optString("shop_name");
            ret.items.add(item);
        }
        JSONArray subCatsJson = json.optJSONArray("sub_categories");
        // subCategories stays null when the key is missing or the array is empty. A list is
        // created only when there is at least one entry, so callers have to test for null, not for
        // an empty list.
        if (subCatsJson != null && subCatsJson.length() > 0)
        {
            ret.subCategories = new ArrayList<Category.SubCategory>();
            for (JSONObject categoryItem : JsonUtil.toJSONObjectIterable(subCatsJson))
            {
                Category.SubCategory subCategory = Category.parseSubCategory(categoryItem);
                ret.subCategories.add(subCategory);
            }
        }

        return ret;
    }

    /**
     * Returns null for null, empty or unparsable text; for example, both "" and "abc" give null,
     * while an absolute http address gives a URL.
     */
    public static URL createURL(String s)
    {
        URL result = null;
        if (s != null && s.length() != 0)
        {
            try
            {
                result = new URL(s);
            }
            catch (MalformedURLException e)
            {
                // 不正なURLはnullとして扱う
            }
        }
        return result;
    }

    /**
     * One page of listing results. The constructor creates items as an empty list. subCategories
     * is assigned only by parse, and only when the reply has sub-categories.
     */
    public static class ListtingResult
    {
        public ArrayList<ListingGoods> items;
        public ArrayList<Category.SubCategory> subCategories;
        public int totalCount;
        public int totalPage;

        public ListtingResult()
        {
            items = new ArrayList<ListingGoods>();
        }
    }

}
