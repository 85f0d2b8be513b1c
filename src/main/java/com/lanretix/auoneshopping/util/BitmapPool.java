/*
 * Caches bitmaps by URL in an insertion-ordered LinkedHashMap, with all access synchronized on one
 * lock. get removes a hit and puts it back so that it moves to the newest end. When the map is
 * full, put first drops the oldest third of the entries.
 */
package com.lanretix.auoneshopping.util;

import android.graphics.Bitmap;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapPool implements Pool<URL, Bitmap>{

	public static final int DEFAULT_POOL_SIZE = 48;
	
	private int capacity;
	
	private LinkedHashMap<URL, Bitmap> pool;
	
	private Object lock =new Object();
	
	public BitmapPool(int capacity){
		this.capacity =capacity;
		this.pool =new LinkedHashMap<URL, Bitmap>(this.capacity);
	}
	
	public BitmapPool(){
		this(DEFAULT_POOL_SIZE);
		this.capacity =DEFAULT_POOL_SIZE;
	}
	
	@Override
	public void put(URL key, Bitmap value) {
		synchronized(lock){
			int size =this.pool.size();
			// Example: with capacity 48, the first 16 entries in order are skipped and 32 are
			// copied, so the map holds 33 after the new put.
			if(size >=this.capacity){
				// 古いものから容量の 1/3 を捨てる
				LinkedHashMap<URL, Bitmap> newMap =new LinkedHashMap<URL, Bitmap>();
				int i=0;
				
				for(Map.Entry<URL, Bitmap> entry : this.pool.entrySet()){
					if(i<this.capacity/3){
						i++;
						continue;
					}
					newMap.put(entry.getKey(), entry.getValue());
					i++;
				}
				this.pool =newMap;
			}
			
			this.pool.put(key,value);
		}
		return;
	}

	@Override
	public Bitmap get(URL key) {
		synchronized(lock){
			// A miss returns null and leaves the map unchanged.
			Bitmap ret =this.pool.remove(key);
			if(ret !=null){
				this.pool.put(key, ret);
			}
			return ret;
		}
	}

	@Override
	public Bitmap remove(URL key) {
		synchronized(lock){
			return this.pool.remove(key);
		}
	}

	@Override
	public void clear() {
		synchronized(lock){
			this.pool.clear();
		}
	}
	
}
