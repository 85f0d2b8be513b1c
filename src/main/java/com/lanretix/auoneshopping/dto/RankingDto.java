/*
 * Pairs a GoodsCategory with a single Goods and renders them as JSON-like text for logging; unlike
 * CategoryDto, it is not Parcelable.
 */
package com.lanretix.auoneshopping.dto;

import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.entity.GoodsCategory;

/**
 * カテゴリとそのカテゴリに属するランキング1位の商品を格納するオブジェクトクラス。
 * 
 */
public class RankingDto {

	/** カテゴリ */
	public GoodsCategory category;
	/** 商品 */
	public Goods goods;

	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// Both fields must be set before calling, since toString is invoked on each.
		sb.append("\"category\": ").append(this.category.toString());

		sb.append(", \"goods\": ");
		sb.append(this.goods.toString());

		return sb.toString();
	}

}
