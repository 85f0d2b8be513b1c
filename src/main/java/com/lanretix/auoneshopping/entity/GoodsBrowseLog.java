/*
 * Records one browse of a goods item: its ids, page, time, thumbnail and item URLs.
 */
package com.lanretix.auoneshopping.entity;

import java.util.Date;

public class GoodsBrowseLog {

	public long id;
	public long goodsID;
	public int pageID;
	public Date logDate;
	public String thumbnailURL;
	public String itemURL;
}
