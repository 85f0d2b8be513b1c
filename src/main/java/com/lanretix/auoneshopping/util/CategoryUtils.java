/*
 * Maps numeric category ids to three Android resources: an icon drawable, a "no image" drawable
 * and a name string. Three static maps filled once in the static block hold these, and lookups go
 * through them. An unknown or null id yields null for the drawables and 0 for the name resource.
 */
package com.lanretix.auoneshopping.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.lanretix.auoneshopping.R;

import java.util.HashMap;
import java.util.Map;

/**
 * カテゴリに関するユーティリティクラス 
 *
 */
public final class CategoryUtils {

	
	/**
	 * A category resource ids<br>
	 * key: category id, value:resource id
	 */
    private static final Map<Integer, Integer> CATEGORY_RESOURCE_IDS
            = new HashMap<Integer, Integer>(22);
    
	/**
	 * A category no image resource ids<br>
	 * key: category id, value:no image resource id
	 */
    private static final Map<Integer, Integer> CATEGORY_NO_IMAGE_RESOURCE_IDS
            = new HashMap<Integer, Integer>();
    
	/**
	 * A category name resource ids<br>
	 * key: category id, value:name resource id
	 */
    private static final Map<Integer, Integer> CATEGORY_NAME_RESOURCE_IDS
            = new HashMap<Integer, Integer>();
    /**
     * 画像の種類
     *
     */
    private static enum ImageType {
    	/**デフォルト */
    	DEFAULT,
    	/**画像なし */
    	NO_IMAGE,
    }
    
	/*
     * static initialization
     */
    static {
        // category image setting
        CATEGORY_RESOURCE_IDS.put(1, R.drawable.cat0001_goods);
        // The same 22 ids appear in all three maps in the same order, matching the initial
        // capacity of 22 given here. A category added to one map has to be added to the other two,
        // or its lookups will disagree.
        CATEGORY_RESOURCE_IDS.put(2, R.drawable.cat0002_music);
        CATEGORY_RESOURCE_IDS.put(3, R.drawable.cat0003_fashion);
        CATEGORY_RESOURCE_IDS.put(4, R.drawable.cat0004_brand);
        CATEGORY_RESOURCE_IDS.put(5, R.drawable.cat0005_sports);
        CATEGORY_RESOURCE_IDS.put(6, R.drawable.cat0006_antique);
        CATEGORY_RESOURCE_IDS.put(7, R.drawable.cat0007_computer);
        CATEGORY_RESOURCE_IDS.put(8, R.drawable.cat0008_av);
        CATEGORY_RESOURCE_IDS.put(9, R.drawable.cat0009_interior);
        CATEGORY_RESOURCE_IDS.put(10, R.drawable.cat0010_kids);
        CATEGORY_RESOURCE_IDS.put(11, R.drawable.cat0011_business);
        CATEGORY_RESOURCE_IDS.put(27, R.drawable.cat0027_accessory);
        CATEGORY_RESOURCE_IDS.put(28, R.drawable.cat0028_hobby);
        CATEGORY_RESOURCE_IDS.put(211, R.drawable.cat0211_ticket);
        CATEGORY_RESOURCE_IDS.put(212, R.drawable.cat0212_book);
        CATEGORY_RESOURCE_IDS.put(309, R.drawable.cat0309_ladies);
        CATEGORY_RESOURCE_IDS.put(310, R.drawable.cat0310_mens);
        CATEGORY_RESOURCE_IDS.put(508, R.drawable.cat0508_car);
        CATEGORY_RESOURCE_IDS.put(909, R.drawable.cat0909_gourmet);
        CATEGORY_RESOURCE_IDS.put(921, R.drawable.cat0921_beauty);
        CATEGORY_RESOURCE_IDS.put(931, R.drawable.cat0931_pet);
        CATEGORY_RESOURCE_IDS.put(1019, R.drawable.cat1019_game);

        // category no image setting
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(1, R.drawable.cat0001_goods_noimage);
        // Every id here has its own no-image drawable, separate from the icon map above.
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(2, R.drawable.cat0002_music_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(3, R.drawable.cat0003_fashion_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(4, R.drawable.cat0004_brand_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(5, R.drawable.cat0005_sports_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(6, R.drawable.cat0006_antique_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(7, R.drawable.cat0007_computer_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(8, R.drawable.cat0008_av_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(9, R.drawable.cat0009_interior_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(10, R.drawable.cat0010_kids_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(11, R.drawable.cat0011_business_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(27, R.drawable.cat0027_accessory_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(28, R.drawable.cat0028_hobby_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(211, R.drawable.cat0211_ticket_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(212, R.drawable.cat0212_book_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(309, R.drawable.cat0309_ladies_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(310, R.drawable.cat0310_mens_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(508, R.drawable.cat0508_car_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(909, R.drawable.cat0909_gourmet_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(921, R.drawable.cat0921_beauty_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(931, R.drawable.cat0931_pet_noimage);
        CATEGORY_NO_IMAGE_RESOURCE_IDS.put(1019, R.drawable.cat1019_game_noimage);
        
        // category name setting
        CATEGORY_NAME_RESOURCE_IDS.put(1, R.string.label_category_0001);
        // Name lookups return these string resource ids as plain ints, not text.
        CATEGORY_NAME_RESOURCE_IDS.put(2, R.string.label_category_0002);
        CATEGORY_NAME_RESOURCE_IDS.put(3, R.string.label_category_0003);
        CATEGORY_NAME_RESOURCE_IDS.put(4, R.string.label_category_0004);
        CATEGORY_NAME_RESOURCE_IDS.put(5, R.string.label_category_0005);
        CATEGORY_NAME_RESOURCE_IDS.put(6, R.string.label_category_0006);
        CATEGORY_NAME_RESOURCE_IDS.put(7, R.string.label_category_0007);
        CATEGORY_NAME_RESOURCE_IDS.put(8, R.string.label_category_0008);
        CATEGORY_NAME_RESOURCE_IDS.put(9, R.string.label_category_0009);
        CATEGORY_NAME_RESOURCE_IDS.put(10, R.string.label_category_0010);
        CATEGORY_NAME_RESOURCE_IDS.put(11, R.string.label_category_0011);
        CATEGORY_NAME_RESOURCE_IDS.put(27, R.string.label_category_0027);
        CATEGORY_NAME_RESOURCE_IDS.put(28, R.string.label_category_0028);
        CATEGORY_NAME_RESOURCE_IDS.put(211, R.string.label_category_0211);
        CATEGORY_NAME_RESOURCE_IDS.put(212, R.string.label_category_0212);
        CATEGORY_NAME_RESOURCE_IDS.put(309, R.string.label_category_0309);
        CATEGORY_NAME_RESOURCE_IDS.put(310, R.string.label_category_0310);
        CATEGORY_NAME_RESOURCE_IDS.put(508, R.string.label_category_0508);
        CATEGORY_NAME_RESOURCE_IDS.put(909, R.string.label_category_0909);
        CATEGORY_NAME_RESOURCE_IDS.put(921, R.string.label_category_0921);
        CATEGORY_NAME_RESOURCE_IDS.put(931, R.string.label_category_0931);
        CATEGORY_NAME_RESOURCE_IDS.put(1019, R.string.label_category_1019);
    }
    
    /**
     * Private Constructor <br>
     * UtilityクラスのConstructorをprivateにし、<br>
     * UtilityのインスタンスをUtility内で隠蔽する<br>
     * 
     */
    private CategoryUtils() {
    }
    
    /**
     * カテゴリに関するアイコンの描画オブジェクトを取得します。
     * @param context Context
     * @param categoryId カテゴリID
     * @return 描画オブジェクト
     */
    public static Drawable getCategoryIconDrawable(Context context, Integer categoryId) {
    	// Returns null when the id is null or has no icon entry.
    	return getCategoryDrawable(context, categoryId, ImageType.DEFAULT);
    }

    /**
     * 指定のカテゴリに関する"NO IMAGE"の画像描画オブジェクトを取得します。
     * @param context Context
     * @param categoryId カテゴリID
     * @return 画像描画オブジェクト
     */
    public static Drawable getCategoryNoImageDrawable(Context context, Integer categoryId) {
    	// Same lookup as the icon, but it reads the no-image map, so the two can differ only in
    	// the image chosen.
    	return getCategoryDrawable(context, categoryId, ImageType.NO_IMAGE);
    }
    
    /**
     * カテゴリ名のリソースIDを取得します。
     * @param categoryId カテゴリID
     * @return 取得に成功した場合はカテゴリ名のリソースID。それ以外の場合は0を返す
     */
    public static int getCategoryNameResId(Integer categoryId){
    	// A null or unknown id finds no entry here.
    	Integer resourceId = CATEGORY_NAME_RESOURCE_IDS.get(categoryId);
    	// 0 stands for "no name", so callers must check for it before passing it to a resource
    	// lookup.
    	return resourceId != null ? resourceId : 0;
    }
    
    /**
     * 指定の画像種類のカテゴリ画像を取得します。
     * @param context Context
     * @param categoryId カテゴリID
     * @param type 画像種類
     * @return 画像描画オブジェクト
     */
    private static Drawable getCategoryDrawable(Context context, Integer categoryId, ImageType type) {
    	Drawable drawable = null;

    	Integer resourceId = null;
        // A null id skips both maps, so resourceId stays null and the result is null.
        if (categoryId != null) {
            // The switch covers both ImageType values, so resourceId is set whenever the chosen
            // map has the id.
            switch (type) {
            	case DEFAULT:
            		resourceId = CATEGORY_RESOURCE_IDS.get(categoryId);
            		break;
            	case NO_IMAGE:
            		resourceId = CATEGORY_NO_IMAGE_RESOURCE_IDS.get(categoryId);
            		break;
            }
        }
        
        // The context is used only when an entry was found. Example: id 212 with NO_IMAGE loads
        // cat0212_book_noimage, while id 12 finds nothing and returns null.
        if (resourceId != null) {
	        Resources res = context.getResources();
	        drawable = res.getDrawable(resourceId);
        }
        
        return drawable;
    }
    
}
