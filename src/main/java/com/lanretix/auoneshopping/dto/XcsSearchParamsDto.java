/*
 * Carries an operation id, goods and category ids, a thumbnail and a captured bitmap, along with
 * the on-screen position, height, padding and workspace size of the image view, and can cross
 * component boundaries as a Parcelable. writeToParcel and the private Parcel constructor share one
 * fixed field order, so the two must change together. thumbnailDrawable is not parceled, so a copy
 * rebuilt through CREATOR has it null. categoryId travels last.
 */
package com.lanretix.auoneshopping.dto;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class XcsSearchParamsDto implements Parcelable {
	public int operationId;
	public int goodsId;
	public int categoryId;
	
	public String thumbnailUrl;
	public Drawable thumbnailDrawable;
	/** キャプチャ画像 */
	public Bitmap bitmap;
	/** イメージがあった場所のX座標 */
	public int viewLocationX;
	/** イメージがあった場所のY座標 */
	public int viewLocationY;
	/** イメージの高さ */
	public int viewHeight;
	
	/** イメージの左余白 */
	public int viewPaddingLeft;
	/** イメージの上余白 */
	public int viewPaddingTop;
	/** イメージの右余白 */
	public int viewPaddingRight;
	/** イメージの下余白 */
	public int viewPaddingBottom;
	
	/** Workspace表示領域の幅 */
	public int workspaceScreenWidth;
	/** Workspace表示領域の高さ */
	public int workspaceScreenHeight;
	
	
	public static final Parcelable.Creator<XcsSearchParamsDto> CREATOR
            = new Parcelable.Creator<XcsSearchParamsDto>() {

        public XcsSearchParamsDto createFromParcel(Parcel in) {
            return new XcsSearchParamsDto(in);
        }

        public XcsSearchParamsDto[] newArray(int size) {
            return new XcsSearchParamsDto[size];
        }
        
    };
    
    /** コンストラクタ */
	public XcsSearchParamsDto() {
	}

	/**
	 * Each read matches the write in the same position; reading an int where a string was written
	 * would shift every later field.
	 */
	private XcsSearchParamsDto(Parcel p) {
		this.operationId = p.readInt();
		this.goodsId = p.readInt();
		this.thumbnailUrl = p.readString();
		// writeParcelable stored the Bitmap together with its class name, so readParcelable needs
		// a class loader that can resolve Bitmap; a null bitmap comes back as null.
		this.bitmap = p.readParcelable(Bitmap.class.getClassLoader());
		this.viewLocationX = p.readInt();
		this.viewLocationY = p.readInt();
		this.viewHeight = p.readInt();
		this.viewPaddingLeft = p.readInt();
		this.viewPaddingTop = p.readInt();
		this.viewPaddingRight = p.readInt();
		this.viewPaddingBottom = p.readInt();
		this.workspaceScreenWidth = p.readInt();
		this.workspaceScreenHeight = p.readInt();
		this.categoryId = p.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.operationId);
		dest.writeInt(this.goodsId);
		dest.writeString(this.thumbnailUrl);
		// flags is passed on to the Bitmap's own writeToParcel.
		dest.writeParcelable(this.bitmap, flags);
		dest.writeInt(this.viewLocationX);
		dest.writeInt(this.viewLocationY);
		dest.writeInt(this.viewHeight);
		dest.writeInt(this.viewPaddingLeft);
		dest.writeInt(this.viewPaddingTop);
		dest.writeInt(this.viewPaddingRight);
		dest.writeInt(this.viewPaddingBottom);
		dest.writeInt(this.workspaceScreenWidth);
		dest.writeInt(this.workspaceScreenHeight);
		dest.writeInt(this.categoryId);
	}
	
	/**
	 * The text leaves out categoryId, the workspace size and the drawable, and has no surrounding
	 * braces.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("\"operationId\":" + this.operationId);
		sb.append(",\"goodsId\":" + this.goodsId);
		sb.append(",\"thumbnailUrl\":\"" + this.thumbnailUrl + "\""); 
		sb.append(",\"viewLocationX\":" + this.viewLocationX);
		sb.append(",\"viewLocationY\":" + this.viewLocationY);
		sb.append(",\"viewHeight\":" + this.viewHeight);
		sb.append(",\"viewPaddingLeft\":" + this.viewPaddingLeft);
		sb.append(",\"viewPaddingTop\":" + this.viewPaddingTop);
		sb.append(",\"viewPaddingRight\":" + this.viewPaddingRight);
		sb.append(",\"viewPaddingBottom\":" + this.viewPaddingBottom);
		sb.append(",\"bitmap\":" + this.bitmap);
		
		return sb.toString();
	}

}
