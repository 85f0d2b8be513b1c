/*
 * Carries one Instagram image: three sized URLs, metadata, author, caption, tags, comments and
 * liking users. The object crosses process or component boundaries only as a Parcel. writeToParcel
 * writes the fields in a fixed order, and the private constructor, called through CREATOR, reads
 * them back in that same order. Nested Caption, User and Comment objects are written with their
 * own Parcelable code.
 */
package jp.co.belvirio.android.util.service.instagram.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Image implements Parcelable {

    /** ID of Image */
    public String id;
    
    /** Type of image */
    public String type;
    
    /** URL of low resolution image */
    public String lowResolutionURL;
    public int lowResolutionWidth;
    public int lowResolutionHeight;
    
    /** URL of standard resolution image */
    public String standardResolutionURL;
    public int standardResolutionWidth;
    public int standardResolutionHeight;
    
    /** URL of thumbnail image */
    public String thumbnailURL;
    public int thumbnailWidth;
    public int thumbnailHeight;
    
    /** Location of Image */
    public String location;
    
    /** Filter of Image */
    public String filter;
    
    /** Date of Image */
    public Date createAt;
    
    /** Link where image pop up */
    public String link;
    
    /** Count of all liked */
    public int likeAllCount;
    
    /** User of Image */
    public User user;

    /** Caption of Image */
    public Caption caption;

    /** Array of users who liked */
    public User[] likes;

    /** Array of tags */
    public String[] tags;
    
    /**
     * Comments on the image; null after unparceling if none were written.
     */
    public Comment[] comments;
    
    public Image() {
	}

    /**
     * The read order mirrors writeToParcel field for field, so a field added to one side must be
     * added to the other at the same position.
     */
    private Image(Parcel parcel) {
		id = parcel.readString();
		type = parcel.readString();
		lowResolutionURL = parcel.readString();
		lowResolutionWidth = parcel.readInt();
		lowResolutionHeight = parcel.readInt();
		standardResolutionURL = parcel.readString();
		standardResolutionWidth = parcel.readInt();
		standardResolutionHeight = parcel.readInt();
		thumbnailURL = parcel.readString();
		thumbnailWidth = parcel.readInt();
		thumbnailHeight = parcel.readInt();
		location = parcel.readString();
		filter = parcel.readString();
		createAt = new Date(parcel.readLong());
		link = parcel.readString();
		likeAllCount = parcel.readInt();

		// Caption is read before user because writeToParcel writes caption first.
		caption = parcel.readParcelable(Caption.class.getClassLoader());
		user = parcel.readParcelable(User.class.getClassLoader());
		
		// writeStringArray writes the length, or -1 for a null array, then each string. N > 0
		// leaves tags null for both a null and an empty array, so an empty array comes back as
		// null.
		int N = parcel.readInt();
		if (N > 0) {
			tags = new String[N];
			for (int i = 0; i < N; i++) {
				tags[i] = parcel.readString();
			}
		}
		
		// readParcelableArray returns a plain Parcelable[] (null if null was written), so the
		// elements are copied into a typed Comment[] one by one.
		Parcelable[] cmt = parcel.readParcelableArray(Comment.class.getClassLoader());
		if (cmt != null) {
			comments = new Comment[cmt.length];
			for (int i = 0; i < cmt.length; i++) {
				comments[i] = (Comment) cmt[i];
			}
		}
		
		Parcelable[] likeUser = parcel.readParcelableArray(User.class.getClassLoader());
		if (likeUser != null) {
			likes = new User[likeUser.length];
			for (int i = 0; i < likeUser.length; i++) {
				likes[i] = (User) likeUser[i];
			}
		}
	}

    @Override
	public int describeContents() {
		return 0;
	}

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
    	dest.writeString(type);
    	dest.writeString(lowResolutionURL);
    	dest.writeInt(lowResolutionWidth);
    	dest.writeInt(lowResolutionHeight);
    	dest.writeString(standardResolutionURL);
    	dest.writeInt(standardResolutionWidth);
    	dest.writeInt(standardResolutionHeight);
    	dest.writeString(thumbnailURL);
    	dest.writeInt(thumbnailWidth);
    	dest.writeInt(thumbnailHeight);
    	dest.writeString(location);
    	dest.writeString(filter);
    	// createAt must be set before parcelling; a null Date throws a NullPointerException here.
    	dest.writeLong(createAt.getTime());
    	dest.writeString(link);
    	dest.writeInt(likeAllCount);

    	dest.writeParcelable(caption, flags);
    	dest.writeParcelable(user, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    	dest.writeStringArray(tags);
    	dest.writeParcelableArray(comments, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    	dest.writeParcelableArray(likes, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
    	@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}
    	
    	@Override
		public Image createFromParcel(Parcel source) {
			return new Image(source);
		}
	};
}
