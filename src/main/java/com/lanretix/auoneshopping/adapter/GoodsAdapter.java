/*
 * Supplies a list widget with one cell per Goods entry, each showing a thumbnail in a
 * CacheableImageView that loads the entry's thumbnail URL through an ImageCacheDao storage cache.
 * Cells are inflated once per position and kept in a map keyed by position, so the convertView
 * offered by the widget is ignored and each position always gets back its own cell. With a null
 * array, count, item and id fall back to 0, null and -1. The optional category id is read only by
 * setLoadingResource, which picks a category-specific no-image drawable.
 */
package com.lanretix.auoneshopping.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dao.ImageCacheDao;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.util.CategoryUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.belvirio.android.util.view.StorageCacheStrategy;
import jp.co.belvirio.android.util.widget.CacheableImageView;

/**
 * 商品情報のアダプタークラス。
 * 
 */
public class GoodsAdapter extends BaseAdapter {

    /** 商品情報の配列 */
    private Goods[] mGoods;
    /** LayoutInflater */
    protected LayoutInflater mLayoutInflater;

    /** コンテキスト */
    protected Context mContext;

    /** リソース */
    protected Resources mResources;

    /** 画像キャッシュDAO */
    protected StorageCacheStrategy strategy;

    /** カテゴリID */
    protected Integer mCategoryId;
    
    /** キャッシュ */
    private Map<Integer, View> mConvertViews;

    public GoodsAdapter(Context context, Goods[] goods) {
        mContext = context;
        mResources = context.getResources();
        mLayoutInflater = LayoutInflater.from(context);

        // 画像キャッシュDAO作成
        strategy = new ImageCacheDao(context);

        mGoods = goods;
        // The cell map is created only when an array is given, and it is sized to that array; with
        // a null array getCount returns 0.
        if (mGoods != null) {
            mConvertViews = new HashMap<Integer, View>(mGoods.length);
        }
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param goods 商品情報配列
     * @param categoryId カテゴリID、不明な場合はnull
     */
    public GoodsAdapter(Context context, Goods[] goods, Integer categoryId) {
        // Shared setup runs first, then the category id is stored; null means the category is
        // unknown.
        this(context, goods);
        mCategoryId = categoryId;
    }

    @Override
    public int getCount() {
        return mGoods != null ? mGoods.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return mGoods != null ? mGoods[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // -1 stands for no id when no array is set; otherwise this is the id field of the entry at
        // that position.
        return mGoods != null ? mGoods[position].id : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Looks the cell up by position rather than reusing convertView, so every position keeps
        // its own inflated cell for the adapter's lifetime; for example, 30 goods can hold 30
        // cells.
        View convert = mConvertViews.get(position);
        ViewHolder holder;
        if (convert == null) {
            // 新しく作成する場合

            // コンバートビュー作成
            convert = mLayoutInflater.inflate(R.layout.xcs_cell, null, false);
            // ビューホルダーの作成
            holder = new ViewHolder();
            holder.thumbnail = (CacheableImageView)convert.findViewById(R.id.xcs_cell_image);
            // キャッシュ設定
            holder.thumbnail.setStorageCacheStrategy(strategy);
            
            // The holder is stored as the tag so that the cached-cell branch can reach the
            // thumbnail without calling findViewById again.
            convert.setTag(holder);
            mConvertViews.put(position, convert);
        } else {
            holder = (ViewHolder)convert.getTag();
        }

        // Runs for both new and cached cells, so the URL is set again each time the cell is
        // requested; a null URL leaves the image as it was.
        final Goods goods = mGoods[position];
        /* 画像読み込みを開始する */
        final String url = goods.thumbnailURL;
        if (url != null) {
            // URLの設定
            holder.thumbnail.setImageURI(Uri.parse(url));
        }

        return convert;
    }

    /**
     * 指定した位置の商品情報を取得する。
     * 
     * @param position 位置
     * @return 商品情報
     */
    protected Goods getGoods(int position) {
        Object item = getItem(position);
        // Yields null when the item is not a Goods, including the null that getItem returns when
        // no array is set.
        return item instanceof Goods ? (Goods)item : null;
    }

    /**
     * 画像の読み込み中にアイコンを表示するようにする。
     * 
     * @param holder ViewHolder
     */
    protected void setLoadingResource(ViewHolder holder) {
        // カテゴリに応じた画像を表示
        Drawable draw = CategoryUtils.getCategoryNoImageDrawable(mContext, mCategoryId);

        // Only a non-null drawable replaces the no-image resource; a null result keeps the image
        // view's current setting.
        if (draw != null) {
            holder.thumbnail.setNoImageResource(draw);
        }
    }

    /**
     * 画像表示用クラス
     *
     */
    static protected class ViewHolder {
        /** サムネイル画像 */
        CacheableImageView thumbnail;
    }

}
