/*
 * Holds a product category's id, name and display order, and passes it between Android components
 * as a Parcelable, with toString giving JSON-like text.
 */
package com.lanretix.auoneshopping.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品カテゴリ
 * 
 */
public class GoodsCategory implements Parcelable {
	/** カテゴリID */
	public int id;
	/** カテゴリ名 */
	public String name;
	/** 表示順 */
	public int order;

	/**
	 * Android rebuilds GoodsCategory objects from a Parcel through this public static CREATOR
	 * field.
	 */
	public static final Parcelable.Creator<GoodsCategory> CREATOR = new Parcelable.Creator<GoodsCategory>() {
		public GoodsCategory[] newArray(int size) {
			return new GoodsCategory[size];
		}

		public GoodsCategory createFromParcel(Parcel in) {
			return new GoodsCategory(in);
		}
	};

	/** コンストラクタ */
	public GoodsCategory() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: id, name, order.
	 */
	private GoodsCategory(Parcel in) {
		id = in.readInt();
		name = in.readString();
		order = in.readInt();
	}

	/**
	 * id and order are written bare and name in quotes; a null name appears as the word null
	 * inside the quotes.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"id\": ").append(this.id);
		sb.append(", \"name\": \"").append(this.name).append("\"");
		sb.append(", \"order\": ").append(this.order);
		sb.append(" }");
		return sb.toString();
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
		// Must keep the order in which the Parcel constructor reads the fields.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(order);
	}
}
