/*
 * Holds one row of a goods listing: id, image URL, favorite state, title, shop, point, price and
 * review strings, icon lists and an optional promotion.
 */
package com.lanretix.auoneshopping.entity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品詳細 仕様について
 * 
 */
public class ListingGoods {
    public enum FavoriteState {
        NONE,
        ALREADY,
        ADDED;
    }

    /** 商品ID */
    public int seqExhibitId;

    public URL imageUrl;
    public FavoriteState favorite;
    public String itemTitle;
    public String shopName;
    public String bpValue;
    public String bpRate;
    public String mgValue;
    public String usualPrice;
    public String currentPrice;
    public String rvavg;
    public String rvnum;
    public DownloadableIcon rvstarIcon;
    public List<DownloadableIcon> statusIcons;
    public List<DownloadableIcon> dealTypeIcons;
    public boolean promotionFlag;
    public Promotion.Promo promotion;

    public ListingGoods() {
        // Sets favorite to NONE and gives both icon lists empty instances, so callers can add
        // icons or read the state without null checks.
        favorite = FavoriteState.NONE;
        statusIcons = new ArrayList<DownloadableIcon>();
        dealTypeIcons = new ArrayList<DownloadableIcon>();
    }
}
