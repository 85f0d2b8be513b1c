/*
 * Builds paged image search URLs and starts a new GoogleImageAPITask for each request, since an
 * AsyncTask instance can execute only once. search stores the encoded keyword and page size and
 * resets to page 0. getMore advances the page and reuses those stored values, so it must follow a
 * search call; results reach the given Handler through the task.
 */
package jp.co.belvirio.android.util.service.google;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class GoogleImageService {
	
	private static final String LOG = "GoogleImage";
	private static final String QUERY_URL = "http://ajax.googleapis.com/ajax/services/search/images?v=1.0";
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private String mKeyword;
	private int mCurrentPage;
	private int mLimit;
	
	
	public GoogleImageService(Context context) {
		this(context, null);
	}
	
	public GoogleImageService(Context context, ProgressDialog progress) {
		this.mContext = context;
		this.mProgressDialog = progress;
	}
	
	public void search(String query, Handler callback) {
		// Defaults to 8 results per page.
		search(query, 8, callback);
	}
	
	public void search(String query, int limit, Handler callback) {
		this.mKeyword = Uri.encode(query);
		this.mCurrentPage = 0;
		this.mLimit = limit;
		String url = QUERY_URL+createQuery();
		Log.i(LOG, "search ["+url+"]");
		GoogleImageAPITask api = new GoogleImageAPITask(this.mContext,this.mProgressDialog);
		api.setCallback(callback);
		api.execute(url);
	}
	
	public void getMore(Handler callback) {
		this.mCurrentPage++;
		String url = QUERY_URL+createQuery();
		Log.i(LOG, "search ["+ url+"]");
		GoogleImageAPITask api = new GoogleImageAPITask(this.mContext,this.mProgressDialog);
		api.setCallback(callback);
		api.execute(url);
	}
	
	private String createQuery() {
		StringBuilder sb = new StringBuilder();
		sb.append("&q=").append(this.mKeyword);
		sb.append("&rsz=").append(this.mLimit);
		// start is the zero-based offset of the first result: with limit 8 and page 2 it is 16,
		// giving &q=cats&rsz=8&start=16 for the query cats.
		sb.append("&start=").append(this.mCurrentPage*this.mLimit);
		return sb.toString();
	}
	
	
	
}
