/*
 * Asks the server for the current app version for this install's affiliate id and OS, and keeps
 * the last answer so that its message can be read later. checkVersion has to run before getMessage
 * can return a non-empty message.
 */
package com.lanretix.auoneshopping.service;

import android.content.Context;
import android.content.res.Resources;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.sql.DBConnection;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionService {

    public static final String DEFAULT_ERROR_MESSAGE = "version error";
    private static final String LOG = "VersionService";
    static int VERSION_GET_ERROR = -1;
	Resources resources;
	private ApiVersion version = null;

	public VersionService(Resources resources){
		this.resources = resources;
	}

	public int checkVersion(Context context, final String os) throws IOException, InterruptedException, MaintenanceException, ApiFaultException{
		DBConnection dbConnection = DBConnection.getInstance(context);
		String tmp_aff_id = dbConnection.getAffId(context);
		// The stored aff_id, the affid_version resource string and the os argument are joined into
		// one value for the version_url format.
		tmp_aff_id = tmp_aff_id + resources.getString(R.string.affid_version) + os;
		String url = "http://" + resources.getString(R.string.domain) + resources.getString(R.string.version_url, tmp_aff_id);

		ApiCallUtil4HttpGet<ApiVersion> versionRequest = new ApiCallUtil4HttpGet<ApiVersion>(resources, url, LOG) {
			@Override
			protected ApiVersion parse(JSONObject jsonObject) throws JSONException {
				// A missing app_version gives -1, and a missing message gives
				// DEFAULT_ERROR_MESSAGE.
				ApiVersion version = new ApiVersion(jsonObject.optInt("app_version", -1), jsonObject.optString("message", DEFAULT_ERROR_MESSAGE));
				return version;
			}
            @Override
            public Result<ApiVersion> onParseFault(String body) throws MaintenanceException, ApiFaultException {
                // A body that cannot be parsed becomes an ApiFaultException that carries the body
                // and the code "SV_VER_ERR".
                throw new ApiFaultException("VersionService serverVersionError", body, "SV_VER_ERR");
            }

		};
		// Each call overwrites the stored response that getMessage reads.
		version = versionRequest.execute().value;

		return version.version;
	}

	public String getMessage() {
	    // Returns "" until checkVersion has stored a response.
	    return version == null ? "" : version.message;
	}
	public class ApiVersion{
		public int version;
		public String message;

		public ApiVersion(int version, String message) {
			super();
			this.version = version;
			this.message = message;
		}

	}
}
