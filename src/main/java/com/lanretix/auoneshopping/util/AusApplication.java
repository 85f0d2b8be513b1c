/*
 * Sets up process-wide state at application start. It configures the SynapseConfig library,
 * fetches the advertising id on a background thread and passes it to SynapseConfig, and it builds
 * the fixed thread pool that other code gets through getLazyLoadExecutor.
 */
package com.lanretix.auoneshopping.util;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanretix.auoneshopping.R;
import com.sybedor.synapse.kddi.android.library.SynapseConfig;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AusApplication extends Application {
    private static int THREAD_POOL_SIZE = 9;
    Executor lazyLoadExecutor;
    
	@Override
	public void onCreate() {
		super.onCreate();
		initSynapse();
		// AdvertisingIdClient.getAdvertisingIdInfo blocks, so it runs on its own thread instead of
		// the main thread.
		new Thread(new Runnable() {
            @Override
            public void run() {
                getIdThread();
            }
        }).start();

		// 遅延読み込み用のスレッドプールを生成しておく
		lazyLoadExecutor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE,
		        100L, TimeUnit.MILLISECONDS,
		        new LinkedBlockingQueue<Runnable>());
	}
	
	public Executor getLazyLoadExecutor() {
		return lazyLoadExecutor;
	}

	private void initSynapse()
	{
		SynapseConfig.setMenuName("au_shopping_side_menu");
		SynapseConfig.setEnglishLocale(false);
		// Debug server and logging are switched by boolean resources.
		SynapseConfig.setDebugMode(getResources().getBoolean(R.bool.synapse_debug_server));
		SynapseConfig.setLogEnabled(getResources().getBoolean(R.bool.synapse_debug_log));
		SynapseConfig.setCacheEnabled(true);
	}
	
	public void getIdThread()
	{
		String id = null;
		boolean isLAT = false;
		AdvertisingIdClient.Info adInfo = null;
		//サービスから広告IDを取得
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    } catch (IOException e) {
                              e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                              e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                              e.printStackTrace();
                    }
		
		// If any lookup exception occurred, adInfo is null, so id becomes "" and isLAT stays
		// false.
		id = null == adInfo ? "" : adInfo.getId();
		isLAT = null == adInfo ? false : adInfo.isLimitAdTrackingEnabled();
		
		Log.d("getIdThread", "id = " + id + ", isLAT = " + isLAT);
		
		// Only a non-empty id is passed on, which also guards against getId returning null.
		if (null != id && 0 < id.length())
		{
			SynapseConfig.setPlayAdvertisingId(id, isLAT);
		}
	}

}
