/*
 * Converts a media list response into Image objects for the JSONAPITask pipeline. Each element of
 * the data array is read field by field into a new Image, with comments, likes, caption and user
 * filled by the entity classes' own parse methods. This parse never returns null: a meta code
 * other than "200" yields an empty list, and a JSONException stops parsing while keeping the
 * images already added, so the base task reports RESULT_SUCCESS in both cases.
 */
package jp.co.belvirio.android.util.service.instagram;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import jp.co.belvirio.android.util.service.JSONAPITask;
import jp.co.belvirio.android.util.service.instagram.entity.Caption;
import jp.co.belvirio.android.util.service.instagram.entity.Comment;
import jp.co.belvirio.android.util.service.instagram.entity.Image;
import jp.co.belvirio.android.util.service.instagram.entity.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramAPITask extends JSONAPITask<ArrayList<Image>> {
	
	private static final String LOG = "InstagramAPI";

	public InstagramAPITask(Context context, ProgressDialog progress) {
		super(context, progress);
	}


	@Override
	protected ArrayList<Image> parse(JSONObject json) {
		ArrayList<Image> results = new ArrayList<Image>();
		try {
			JSONObject meta = json.getJSONObject("meta");
			String responseCode= meta.getString("code");
			// The code is compared as a string, and getString converts a numeric 200 to "200", so
			// both forms match.
			if("200".equals(responseCode)) {
				JSONArray datas = json.getJSONArray("data");
				int count = datas.length();
				for(int i = 0; i < count; i++) {
					Image image = new Image();
					JSONObject data = datas.getJSONObject(i);
					
					// Tags, location, comments, filter, created_time, link, likes, images, id and
					// user are all required keys; if one is missing, the whole loop stops at that
					// element.
					JSONArray tags = data.getJSONArray("tags");
					if(tags != null) {
						int tagCount = tags.length();
						image.tags = new String[tagCount];
						for(int it = 0; it < tagCount; it++) {
							String tag = tags.getString(it);
							image.tags[it] = tag;
						}
					}// end parse tags.
					
					String location = data.getString("location");
					image.location = location;
					
					JSONObject commentsData = data.getJSONObject("comments");
					JSONArray comments = commentsData.getJSONArray("data");
					if(comments != null) {
						int commentCount = comments.length();
						image.comments = new Comment[commentCount];
						for(int ic = 0; ic < commentCount; ic++) {
							JSONObject comment = comments.getJSONObject(ic);
							image.comments[ic] = new Comment();
							image.comments[ic].parse(comment);
						}
					}// end parse comments.
					
					String filter = data.getString("filter");	
					image.filter = filter;
					
					long createTime = data.getLong("created_time");
					// The created_time number is passed to Date(long) unchanged.
					image.createAt = new Date(createTime);
					
					String link = data.getString("link");
					image.link = link;
					
					JSONObject likesData = data.getJSONObject("likes");
					// likeAllCount keeps likes.count apart from the likes array, whose length is
					// set by likes.data.
					int likeAllCount = likesData.getInt("count");
					image.likeAllCount = likeAllCount;
					JSONArray likeDatas = likesData.getJSONArray("data");
					if(likeDatas != null) {
						int likeCount = likeDatas.length();
						image.likes = new User[likeCount];
						for(int il = 0; il < likeCount; il++) {
							JSONObject likeData = likeDatas.getJSONObject(il);
							image.likes[il] = new User();
							image.likes[il].parse(likeData);
						}
					}// end parse like.
					
					// Each of the three resolutions needs url, width and height.
					JSONObject imagesData = data.getJSONObject("images");
					
					JSONObject lowResolution = imagesData.getJSONObject("low_resolution");
					image.lowResolutionURL = lowResolution.getString("url");
					image.lowResolutionWidth = lowResolution.getInt("width");
					image.lowResolutionHeight = lowResolution.getInt("height");
					
					JSONObject standardResolution = imagesData.getJSONObject("standard_resolution");
					image.standardResolutionURL = standardResolution.getString("url");
					image.standardResolutionWidth = standardResolution.getInt("width");
					image.standardResolutionHeight = standardResolution.getInt("height");
					
					JSONObject thumbnail = imagesData.getJSONObject("thumbnail");
					image.thumbnailURL = thumbnail.getString("url");
					image.thumbnailWidth = thumbnail.getInt("width");
					image.thumbnailHeight = thumbnail.getInt("height");// end parse images.
					
					// caption.
					if(data.has("caption") && !data.isNull("caption")) {
					// 一部の画像にcaptionが有りません
						JSONObject caption = data.getJSONObject("caption");
						image.caption = new Caption();
						image.caption.parse(caption);// end parse caption.
					}
					// type.
					if(data.has("type")&& !data.isNull("type")) {
						// 一部の画像にtypeが有りません
						String type = data.getString("type");
						image.type = type;
					}
					
					String id = data.getString("id");
					image.id = id;
					
					JSONObject userData = data.getJSONObject("user");
					image.user = new User();
					image.user.parse(userData);
					
					// An image is added only after all of its fields parse, so the list never
					// holds a half-filled Image.
					results.add(image);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG, e.getMessage());
		} 
		return results;
	}
	
}
