/*
 * Extends Goods with a title and image URLs, and its toString splices these into the Goods string
 * form.
 */
package com.lanretix.auoneshopping.dto;

import com.lanretix.auoneshopping.entity.Goods;

/**
 * 商品情報のうち詳細情報のうち、表示対象となる項目のみ保持するDTO
 * 
 */
public class SimpleDetailGoodsDto extends Goods {

	/** 商品名 */
	public String itemTitle;
	/** イメージURL */
	public String[] imageURLs;
	
	/* (非 Javadoc)
	 * @see com.lanretix.auoneshopping.entity.Goods#toString
	 */
	public String toString(){
		String org = super.toString();

		// Keeps all but the last two characters of the Goods text, so length 40 keeps 38, and the
		// text needs at least two characters; the closing brace is added again at the end.
		StringBuilder sb = new StringBuilder(org.substring(0, org.length() - 2));

		// ITEM_TITLE
		sb.append(", \"itemTitle\": \"" + this.itemTitle + "\"");

		// IMAGE_URL
		if(this.imageURLs != null){
			sb.append(", \"imageURL\": [");
			for(String url : this.imageURLs){
				sb.append("\"").append(url).append("\", ");
			}
			sb.append("]");
		}
		sb.append("}");
		return sb.toString();
	}
}
