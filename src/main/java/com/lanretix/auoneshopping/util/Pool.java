/*
 * Generic keyed store; BitmapPool implements it to cache bitmaps by URL.
 */
package com.lanretix.auoneshopping.util;

public interface Pool<Key, Value> {
	
	public void put(Key key, Value value);
	
	public Value get(Key key);
	
	public Value remove(Key key);
	
	public void clear();
	
}
