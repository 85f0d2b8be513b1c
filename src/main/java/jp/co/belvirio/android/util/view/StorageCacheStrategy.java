/*
 * Contract for saving and reading byte arrays by string key, given a Context.
 */
package jp.co.belvirio.android.util.view;

import android.content.Context;

public interface StorageCacheStrategy {

	void setContext(Context context);
	
	void saveCache(String key, byte[] value);
	
	byte[] getCache(String key);
	
}
