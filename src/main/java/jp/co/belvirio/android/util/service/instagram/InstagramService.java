/*
 * Starts an InstagramAPITask against a fixed popular-media URL and delivers the resulting list of
 * images to the given Handler, showing the optional progress dialog while the task runs. Each
 * search call builds a new task, since an AsyncTask runs only once.
 */
package jp.co.belvirio.android.util.service.instagram;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class InstagramService {

	private static final String LOG = "InstagramAPI";
	private static final String QUERY_URL = "https://api.instagram.com/v1/media/popular?client_id=YOUR_CLIENT_ID";
	
	private ProgressDialog mProgressDialog;
	private Context mContext;
	
	public InstagramService(Context context) {
		this(context, null);
	}
	
	public InstagramService(Context context, ProgressDialog progress) {
		this.mContext = context;
		this.mProgressDialog = progress;
	}
	
	public void search(Handler callback) {
		Log.i(LOG, "++ Image Search ++");
		String url = QUERY_URL;
		InstagramAPITask api = new InstagramAPITask(this.mContext,this.mProgressDialog);
		api.setCallback(callback);
		api.execute(url);
	}
	
}
