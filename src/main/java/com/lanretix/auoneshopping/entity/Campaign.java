/*
 * Holds one campaign notice (id, code, a voice type, a notify window of two Dates, a URL, title
 * and body) and passes it between components as a Parcelable. Dates are flattened to epoch
 * milliseconds on write and rebuilt with new Date(long) on read. The reader follows the writer's
 * order field for field.
 */
package com.lanretix.auoneshopping.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Campaign implements Parcelable {
	/** ID */
	public int id;
	/** キャンペーンコード */
	public String code;
	public String voiceType;
	/** 通知期間の開始 */
	public Date notifyBeginDate;
	/** 通知期間の終了 */
	public Date notifyEndDate;
	/** 遷移先URL */
	public String url;
	/** タイトル */
	public String title;
	/** 本文 */
	public String body;
	
	public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
	    public Campaign[] newArray(int size) {
	        return new Campaign[size];
	    }
	
	    public Campaign createFromParcel(Parcel in) {
	        return new Campaign(in);
	    }
	};
	
	/** コンストラクタ */
	public Campaign() {
	}
	
	/**
	 * The order must stay id, code, voiceType, begin, end, url, title, body to match
	 * writeToParcel.
	 */
	private Campaign(Parcel in) {
		id = in.readInt();
		code = in.readString();
		voiceType = in.readString();
		// DATEのParcelable対応がないため、longで変換する
		notifyBeginDate = new Date(in.readLong());
		notifyEndDate = new Date(in.readLong());
		url = in.readString();
		title = in.readString();
		body = in.readString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("id: ").append(this.id);
		sb.append(", code: ").append(this.code);
		sb.append(", voiceType: ").append(this.voiceType);
		// Both dates must be set, because toLocaleString is called on each; it formats using the
		// device's default locale.
		sb.append(", begin: ").append(this.notifyBeginDate.toLocaleString());
		sb.append(", end: ").append(this.notifyEndDate.toLocaleString());
		sb.append(", url: ").append(this.url);
		sb.append(", title: ").append(this.title);
		sb.append(", body: ").append(this.body);
		sb.append("}");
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
		dest.writeInt(id);
		dest.writeString(code);
		dest.writeString(voiceType);
		// DATEのParcelable対応がないため、longで変換する
		dest.writeLong(notifyBeginDate.getTime());
		dest.writeLong(notifyEndDate.getTime());
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(body);
	}
}
