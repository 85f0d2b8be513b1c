/*
 * Holds one product's id, display order, thumbnail and page URLs, price text, on-screen position
 * and category id as public fields, and passes it between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor are a pair that must keep the same field order,
 * and toString renders the fields as JSON-like text.
 */
package com.lanretix.auoneshopping.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品
 * 
 */
public class Goods implements Parcelable {
	/** 商品ID */
	public int id;
	/** 表示順 */
	public int order;
	/** サムネイルURL */
	public String thumbnailURL;
	/** 価格 */
	public String price;
	/** 商品ページURL */
	public String pageURL;
	/** 表示位置のX座標 */
	public int xPosition;
	/** 表示位置のY座標 */
	public int yPosition;
	/** カテゴリID */
	public int categoryId;

	/**
	 * Android looks up this public static field named CREATOR to rebuild Goods objects, and arrays
	 * of them, from a Parcel.
	 */
	public static final Parcelable.Creator<Goods> CREATOR = new Parcelable.Creator<Goods>() {
		public Goods[] newArray(int size) {
			return new Goods[size];
		}

		public Goods createFromParcel(Parcel in) {
			return new Goods(in);
		}
	};

	/** コンストラクタ */
	public Goods() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private Goods(Parcel in) {
		// A new field must go at the same position here and in writeToParcel; a mismatch shifts
		// every later read onto the wrong value.
		id = in.readInt();
		order = in.readInt();
		thumbnailURL = in.readString();
		price = in.readString();
		pageURL = in.readString();
		xPosition = in.readInt();
		yPosition = in.readInt();
		categoryId = in.readInt();
	}

	/**
	 * Ends with " }", the two characters SimpleDetailGoodsDto cuts off before adding its own
	 * fields.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"id\": ").append(this.id);
		sb.append(", \"order\": ").append(this.order);
		sb.append(", \"thumbnailURL\": \"").append(this.thumbnailURL).append("\"");
		sb.append(", \"price\": \"").append(this.price).append("\"");
		sb.append(", \"pageURL\": \"").append(this.pageURL).append("\"");
		sb.append(", \"xPosition\": ").append(this.xPosition);
		sb.append(", \"yPosition\": ").append(this.yPosition);
		sb.append(", \"categoryId\": ").append(this.categoryId);
		sb.append(" }");
		return sb.toString();
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// 0 because none of the fields is a file descriptor.
		return 0;
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(order);
		dest.writeString(thumbnailURL);
		dest.writeString(price);
		dest.writeString(pageURL);
		dest.writeInt(xPosition);
		dest.writeInt(yPosition);
		dest.writeInt(categoryId);
	}
}
