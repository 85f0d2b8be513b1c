/*
 * Holds one Instagram caption and fills it either from a JSON object through parse or from a
 * Parcel through the private constructor. writeToParcel and the constructor must read and write
 * the same fields in the same order.
 */
package jp.co.belvirio.android.util.service.instagram.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Caption On Instagram
 */
public class Caption implements Parcelable {

	/** Unique identifier for media-comment */
    public String id;
    
    /** Text value of caption */
    public String body;
    
    /** Time the caption was created */
    public Date createAt;
    
    /** User object who author a comment */
    public User from;

    public Caption() {
	}
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * misaligns every later value.
     */
    private Caption(Parcel parcel) {
    	id = parcel.readString();
    	body = parcel.readString();
    	createAt = new Date(parcel.readLong());
    	from = parcel.readParcelable(User.class.getClassLoader());
    }
    
    public void parse(JSONObject jsonObject) throws JSONException {

        id = jsonObject.getString("id");
        body = jsonObject.getString("text");
        // The created_time number goes straight into Date, which takes it as milliseconds since
        // the epoch.
        createAt = new Date(jsonObject.getLong("created_time"));
        
        // Each parse replaces from with a fresh User rather than updating the old one.
        from = new User();
        from.parse(jsonObject.getJSONObject("from"));
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(body);
		// createAt must be non-null here, or getTime throws a NullPointerException.
		dest.writeLong(createAt.getTime());
		dest.writeParcelable(from, flags);
	}
	
	public static final Parcelable.Creator<Caption> CREATOR = new Parcelable.Creator<Caption>() {
		public Caption createFromParcel(Parcel in) {
			return new Caption(in);
		}
		
		public Caption[] newArray(int size) {
			return new Caption[size];
		}
	};
}
