package com.lanretix.auoneshopping.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageUtil {

	/**
	 * URL から Bitmap 画像を取得する
	 *
	 * @param url 画像のURL
	 * @param timeout タイムアウト時間 (ミリ秒)
	 * @param resources Resources
	 * @return 画像
	 * @throws SocketTimeoutException タイムアウトが発生した場合
	 */
	public static Bitmap getBitmapImageFromUrl (final URL url, int timeout, Resources resources)
			throws SocketTimeoutException {

    	Bitmap bitmap = null;   
    	URI uri;
		try {
			uri = new URI(url.toString());
		} catch (URISyntaxException e) {
			return bitmap;
		}
    	HttpGet method = new HttpGet(uri);
    	HttpClient client = AuthUtils.getHttpClient(resources, timeout);

    	HttpResponse response;
    	
		try {
			response = client.execute(method);
		} catch (IOException e) {
			return bitmap;
		} catch (IllegalArgumentException e) {
			// 不正な URL が入ってきた場合
			return bitmap;			
		}

		HttpEntity entity = response.getEntity();
    	
    	try {
			bitmap = BitmapFactory.decodeStream(entity.getContent());
		} catch (SocketTimeoutException e) {
			throw e;			
		} catch (IOException e) {
		}

		return bitmap;        
    }

    /**
     * URL から Bitmap 画像を取得する<br>
     * タイムアウト時間は 2 秒
     *
     * @param urlstr 画像のURL
     * @param resources Resources
	 * @return Bitmap
	 * @throws SocketTimeoutException 時間切れ
     */
    public static Bitmap getBitmapImageFromUrl (String urlstr, Resources resources)
    		throws SocketTimeoutException {
    	Bitmap bitmap = null;   
    	URL url;
		try {
			url = new URL(urlstr);
		} catch (MalformedURLException e) {
			return bitmap;
		}
		bitmap = getBitmapImageFromUrl(url, 2000, resources);
		return bitmap;
    }

}
