/*
 * Builds a category lookup URL from string resources, runs it through an ApiCallUtil4HttpGet whose
 * parse hook calls this class's own parse, and returns the resulting Category. parse turns the
 * response's "sub_categories" and "category_path" arrays into lists, but it leaves each list null
 * when its array is missing or empty, so callers must null-check both fields.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.Category;
import com.lanretix.auoneshopping.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryService {
	private static final String LOG = "CategoryService";

	Resources resources;

	public CategoryService(Resources resources) {
		this.resources = resources;
	}
	/**
	 * カテゴリ問い合わせAPIへリクエストを送信し、レスポンス結果をCategory形式にして返します。
	 *
	 * @return レスポンス結果をCategory形式にして返します。
	 */
	public Category getCategory(Integer category_id) throws IOException,InterruptedException,MaintenanceException ,ApiFaultException {
	    // A null id becomes an empty string so the URL format still receives an argument; for
	    // example 12 gives "12" and null gives "".
	    final String categoryId = (category_id == null) ? "" : category_id.toString();
		String url = "http://" + resources.getString(R.string.domain)
		+ resources.getString(R.string.category_url, categoryId);

		// Parsing is routed to CategoryService.parse, so the same mapping can also be applied
		// directly to a JSONObject without making a request.
		ApiCallUtil4HttpGet<Category> apiCallUtil4HttpGet = new ApiCallUtil4HttpGet<Category>(resources, url, LOG) {
			@Override
			protected Category parse(JSONObject jsonObject) throws JSONException {
                return CategoryService.this.parse(jsonObject);
			}
		};
		return apiCallUtil4HttpGet.execute().value;
	}

    public Category parse(JSONObject jsonObject) throws JSONException {
        Category category = new Category();

        // optJSONArray returns null for a missing key instead of throwing, so a response that
        // lacks either array still yields a Category.
        JSONArray sub_categories = jsonObject.optJSONArray("sub_categories");
        if (sub_categories != null && sub_categories.length()>0) {
            category.sub_categories = new ArrayList<Category.SubCategory>();
            for(JSONObject categoryItem : JsonUtil.toJSONObjectIterable(sub_categories)) {
                Category.SubCategory subCategory = Category.parseSubCategory(categoryItem);
                category.sub_categories.add(subCategory);
            }
        }

        JSONArray categoriyPath = jsonObject.optJSONArray("category_path");
        if (categoriyPath != null && categoriyPath.length()>0) {
            category.category_path = new ArrayList<Category.CategoryPath>();
            for(JSONObject categoryItem : JsonUtil.toJSONObjectIterable(categoriyPath)) {
                Category.CategoryPath categoryPath = new Category.CategoryPath();
                // optInt and optString fall back to 0 and "" when a path entry lacks a field.
                categoryPath.categ_id = categoryItem.optInt("categ_id");
                categoryPath.categ_name = categoryItem.optString("categ_name");
                category.category_path.add(categoryPath);
            }
        }

        return category;
    }
}
