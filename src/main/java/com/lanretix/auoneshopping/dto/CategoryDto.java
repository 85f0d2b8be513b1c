/*
 * Holds one GoodsCategory with its Goods array so the pair can travel between Android components
 * as a Parcelable. writeToParcel writes the category and then the typed goods array. The private
 * Parcel constructor, reached through CREATOR, reads them back in that same order. toString
 * renders the pair as JSON-like text for logging.
 */
package com.lanretix.auoneshopping.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.entity.GoodsCategory;

/**
 * カテゴリとそのカテゴリに属する商品一覧を格納するオブジェクトクラス。
 * 
 */
public class CategoryDto implements Parcelable {

	/** カテゴリ */
	public GoodsCategory category;
	/** 商品 */
	public Goods[] goods;
	
	// Parcelable用のField
	public static final Parcelable.Creator<CategoryDto> CREATOR = new Parcelable.Creator<CategoryDto>() {
		
		@Override
		public CategoryDto[] newArray(int size) {
			return new CategoryDto[size];
		}
		
		@Override
		public CategoryDto createFromParcel(Parcel source) {
			return new CategoryDto(source);
		}
	};
	
	/** コンストラクタ */
	public CategoryDto() {
	}
	
	/**
	 * コンストラクタ（Parcelable用）
	 * 
	 * @param serializedParcel シリアライズされたParcel
	 */
	private CategoryDto(Parcel serializedParcel){
		// Reads must mirror writeToParcel exactly, category first and then the goods array;
		// swapping them would misread the parcel.
		this.category = serializedParcel.readParcelable(GoodsCategory.class.getClassLoader());
		this.goods = serializedParcel.createTypedArray(Goods.CREATOR);
	}
	
	/* (非 Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.category, flags);
		// writeTypedArray stores each element through its own writeToParcel, which is why the
		// reader rebuilds the array with Goods.CREATOR rather than a class loader.
		dest.writeTypedArray(this.goods, flags);
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// Both category and goods must be set before calling, because each is dereferenced here;
		// every goods entry is rendered with its own toString.
		sb.append("\"category\": ").append(this.category.toString());

		sb.append(", \"goods\": [");
		for(Goods g : this.goods){
			sb.append(g.toString()).append(",");
		}
		sb.append("]");

		return sb.toString();
	}
}
