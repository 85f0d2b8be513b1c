/*
 * Sends a favorite registration request for one item id and maps the reply to a Status. The
 * "regist_st" value selects OK, NG or ERR. Any other value yields NEED_LOGIN, and so does a reply
 * whose template type is "login". No path in this method returns EXP.
 */
package com.lanretix.auoneshopping.service;

import android.content.res.Resources;

import com.lanretix.auoneshopping.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesService {
	private static final String LOG = "FavoritesService";
	/**
	 * ステータス.<br>
	 * Status.<br>
	 */
	public static enum Status {
		/** regist_st が OK */
		OK,
		/** regist_st が NG */
		NG,
		/** regist_st が ERR */
		ERR,
		EXP,
		/** ログインが必要 */
		NEED_LOGIN
	};

	Resources resources;

	public FavoritesService(Resources resources) {
		this.resources = resources;
	}
	/**
	 * お気に入りリクエストを送信し、お気に入り登録ステータスを返します。
	 * @param id お気に入り登録する商品のID
	 * @return お気に入り登録ステータスを返します。
	 */
	public Status favorites(int id) throws IOException,InterruptedException,MaintenanceException ,ApiFaultException{

		String url = "http://" + resources.getString(R.string.domain)
		+ resources.getString(R.string.favorites_url,id);

		ApiCallUtil4HttpGet<Status> request = new ApiCallUtil4HttpGet<Status>(resources, url, LOG) {
			@Override
			protected Status parse(JSONObject jsonObject) throws JSONException {
				// getString throws JSONException when "regist_st" is absent, so a reply without it
				// is not mapped to any status.
				String status = jsonObject.getString("regist_st");
				// Only the exact strings "OK", "NG" and "ERR" are matched; any other string falls
				// through to NEED_LOGIN.
				return status.equals("OK") ? Status.OK :
					status.equals("NG") ? Status.NG :
					status.equals("ERR") ? Status.ERR: Status.NEED_LOGIN;
			}

			@Override
            public Result<Status> onTemplateType(String body,String templateType) throws MaintenanceException, ApiFaultException {
                // The "login" check runs before the superclass handling; every other template type
                // is passed on unchanged to super.onTemplateType.
                if ("login".equals(templateType) ) {
                    return new Result<Status>(Status.NEED_LOGIN);
                }
                return super.onTemplateType(body,templateType);
            }

		};
		return request.execute().value;
	}
}
