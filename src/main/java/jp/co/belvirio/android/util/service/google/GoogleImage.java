/*
 * Holds one image search result as public fields, either left empty by the no-argument constructor
 * or filled from a JSON result object. The JSON constructor treats every key except unescapedUrl
 * as required, so a result missing any other key throws JSONException.
 */
package jp.co.belvirio.android.util.service.google;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImage {
	
	/** イメージID */
	public String imageId;
	/** 下層URL */
	public String visibleUrl;
	/** オリジナルURL */
	public String originalContextUrl;
	/** タイトル */
	public String title;
	/** タイトル(フォーマットなし) */
	public String titleNoFormatting;
	/** コンテンツ */
	public String content;
	/** コンテンツ(フォーマットなし) */
	public String contentNoFormatting;
	/** URL */
	public String url;
	/** 横幅 */
	public int width;
	/** 縦幅 */
	public int height;
	/** サムネイルURL */
	public String thumbnailURL;
	/** サムネイル横幅 */
	public int thumbnailWidth;
	/** サムネイル縦幅 */
	public int thumbnailHeight;
	/** エスケープなしUrl(たまに無い) */
	public String unescapedUrl;
	
	public GoogleImage() { }
	
	public GoogleImage(JSONObject jsonObject) throws JSONException {
		this.imageId = jsonObject.getString("imageId");
		this.visibleUrl = jsonObject.getString("visibleUrl");
		this.originalContextUrl = jsonObject.getString("originalContextUrl");
		this.title = jsonObject.getString("title");
		this.titleNoFormatting = jsonObject.getString("titleNoFormatting");
		this.content = jsonObject.getString("content");
		this.contentNoFormatting = jsonObject.getString("contentNoFormatting");
		this.url = jsonObject.getString("url");
		// The size keys must be integers or numeric strings that getInt can convert, otherwise the
		// constructor throws.
		this.width = jsonObject.getInt("width");
		this.height = jsonObject.getInt("height");
		// The tbUrl, tbWidth and tbHeight keys feed the thumbnail fields.
		this.thumbnailURL= jsonObject.getString("tbUrl");
		this.thumbnailWidth= jsonObject.getInt("tbWidth");
		this.thumbnailHeight = jsonObject.getInt("tbHeight");
		// unescapedUrl is optional: when it is absent, the JSONException is swallowed and the
		// field keeps its default.
		try  {
			this.unescapedUrl = jsonObject.getString("unescapedUrl");
		} catch(JSONException e) { 
			// たまにない
		}
	}

}
