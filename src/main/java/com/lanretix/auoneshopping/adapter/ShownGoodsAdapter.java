/*
 * Supplies a list widget with one cell per Goods entry, whose thumbnail URL is handed to a
 * CacheableImageView backed by a single ImageCacheDao storage cache. Cells follow the usual
 * convertView recycling: a cell is inflated only when the widget passes none, and a recycled cell
 * gives back its image view through the tagged ViewHolder. With a null collection, count, item and
 * id return 0, null and INVALID_ID.
 */
package com.lanretix.auoneshopping.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dao.ImageCacheDao;
import com.lanretix.auoneshopping.entity.Goods;

import jp.co.belvirio.android.util.view.StorageCacheStrategy;
import jp.co.belvirio.android.util.widget.CacheableImageView;

/**
 * 
 * 商品表示アダプター.
 *
 */
public class ShownGoodsAdapter extends BaseAdapter {
    /** コンテクスト. */
    private Context mContext;
    /** 表示対象の商品コレクション. */
    private Goods[] mCollection;
    /** インフレータ. */
    private LayoutInflater mInflater;
    /** キャッシュ戦略. */
    private StorageCacheStrategy mStrategy;
    
    /** 存在しないIDを表す定数. */
    private static final long INVALID_ID = -1L;
    
    /**
     * コンストラクタ.
     * 
     * @param context コンテキスト
     * @param collection 選択対象のコレクション
     */
    public ShownGoodsAdapter(Context context, Goods[] collection) {
        mContext = context;
        // The inflater is fetched from the context's system service, so it inflates using that
        // context's theme.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCollection = collection;
        // One strategy instance is shared by the image view of every cell this adapter creates.
        mStrategy = new ImageCacheDao(context);
        
    }

    @Override
    public int getCount() {
        int count = 0;
        if (null != mCollection) {
            count = mCollection.length;
        }
        return count;
    }

    @Override
    public Object getItem(int index) {
        Object o = null;
        if (null != mCollection) {
            o = mCollection[index];
        }
        return o;
    }

    /**
     * 商品管理上のIDを返す.
     * 
     * @param index 要素の位置
     */
    @Override
    public long getItemId(int index) {
        long id = INVALID_ID;
        if (null != mCollection) {
            Goods g = mCollection[index];
            // The id is read straight from the entry at the given position.
            id = g.id;
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder; 
        
        // A null convertView means there is nothing to recycle; the tag set in this branch lets
        // recycled cells skip findViewById.
        if (convertView == null) {
            // 初回（View 未割り当て時）
            convertView = mInflater.inflate(R.layout.xcs_cell, null);
            holder = new ViewHolder();
            holder.thumbnail = (CacheableImageView)convertView.findViewById(R.id.xcs_cell_image);
            holder.thumbnail.setStorageCacheStrategy(mStrategy);
            convertView.setTag(holder);
        } else {
            // 再利用（Viewあり。見た目要素だけ変更する）
            holder = (ViewHolder)convertView.getTag();
        }
        
        // When thumbnailURL is null nothing is set, so a recycled cell keeps whatever image it
        // last showed.
        final Goods goods = mCollection[position];
        /* 画像読み込みを開始する */
        final String url = goods.thumbnailURL;
        if (url != null) {
            // URLの設定
            holder.thumbnail.setImageURI(Uri.parse(url));
        }
        
        return convertView;
    }
    
    /**
     * ビューホルダークラス. 
     *
     */
    static class ViewHolder {
        /** サムネイル. */
        CacheableImageView thumbnail;
    }
}
