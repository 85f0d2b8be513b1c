/*
 * Describes a category's sub-categories and its path of ancestors as Serializable lists, with a
 * helper that builds one SubCategory from a JSON object.
 */
package com.lanretix.auoneshopping.entity;

import java.util.List;

import org.json.JSONObject;

public class Category implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    
    public List<SubCategory> sub_categories; 
	public List<CategoryPath> category_path; 
	
	public static class SubCategory implements java.io.Serializable{
        private static final long serialVersionUID = 1L;
        
		public Integer categ_id; 
		public String categ_name; 
		public String categ_icon; 
	}
	
	public static class CategoryPath implements java.io.Serializable{
        private static final long serialVersionUID = 1L;
        
		public Integer categ_id; 
		public String categ_name; 
	}
	
    public static SubCategory parseSubCategory(JSONObject categoryItem) {
        
        SubCategory modelData = new SubCategory();
        
        // optInt returns 0 for a missing or non-numeric key, so categ_id is never null here even
        // though the field is an Integer; optString likewise never returns null.
        modelData.categ_id = categoryItem.optInt("categ_id");
        modelData.categ_name = categoryItem.optString("categ_name");
        modelData.categ_icon = categoryItem.optString("categ_icon");
        
        return modelData;
    }
}
