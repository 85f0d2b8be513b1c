/*
 * Shows one cell per Goods entry, whose thumbnail is downloaded over the network, decoded into a
 * Bitmap and held in a static BitmapPool that all instances share. getView builds one cell per
 * position, keeps it in a map, and shows the pooled bitmap when there is one; on the first miss it
 * starts a HandlerThread that runs a single Retriever over every goods URL. The Retriever fetches
 * the URLs in order and puts each decoded bitmap into the pool. It posts notifyDataSetChanged to
 * the front of the main looper's queue after successful even indices and once more at the end, so
 * getView runs again and picks up the new bitmaps.
 */
package com.lanretix.auoneshopping.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.util.BitmapPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * XCSの商品画像のリストアダプタ.<br>
 * 商品画像はWebサイトからダウンロードし、画像をビットマップデコードしたオブジェクトを保持しておく。
 *
 */
public class XcsGoodsAdapter extends BaseAdapter {
    
    /** ログ出力用タグ */
    private static final String TAG = "XcsGoodsAdapter";
    
    /** 表示対象の商品データ */
    private Goods[] mGoods;
    /** カテゴリID */
    private Integer mCategoryId;
    /** レイアウトを膨らませるクラス */
    private LayoutInflater mLayoutInflater;
    /** セルのキャッシュ */
    private Map<Integer, View> mCellViews;
    /** ハンドラ */
    private Handler mMainHandler;
    /** URL用ハンドラ */
    private Handler mDownloadHandler;
    /** スレッド */
    private HandlerThread mDownloadThread;
    /** ビットマッププール */
    private static BitmapPool bitmapPool = new BitmapPool(256);
    
    /** ビットマップ作成用オプション */
    private static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();
    
    static {
        /* ビットマップのスケーリングサイズ */
        BITMAP_OPTIONS.inSampleSize = 2;
    }
    
    /**
     * ビットマッププールをクリアする。
     */
    public static void clearPool() {
        // The pool is static, so clearing it drops the bitmaps of every adapter instance, not just
        // one.
        bitmapPool.clear();
    }
    
    /**
     * コンストラクタ.
     * 
     * @param context コンテキスト
     * @param goods 表示対象の商品データ
     * @param categoryId カテゴリID
     */
    public XcsGoodsAdapter(Context context, Goods[] goods, Integer categoryId) {
        mLayoutInflater = LayoutInflater.from(context);
        // Bound to the main looper so the download thread can post list refreshes, since
        // notifyDataSetChanged must run on the UI thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        mGoods = goods;
        mCategoryId = categoryId;
        // Sized to the goods count, or 0 when no array is given.
        mCellViews = new HashMap<Integer, View>(mGoods != null ? mGoods.length : 0);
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
        // Returns 0, not -1, when no array is set.
        return mGoods != null ? mGoods[position].id : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells are cached by position and convertView is ignored, so a position's loading view
        // and image persist between calls.
        View cell = mCellViews.get(position);
        ViewHolder holder;
        if (cell == null) {
            // Only this branch inflates a cell; the loading view starts with whatever visibility
            // the layout gives it.
            cell = mLayoutInflater.inflate(R.layout.xcs_goods_cell, null, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView)cell.findViewById(R.id.xcs_goods_cell_image);
            holder.loadingView = cell.findViewById(R.id.xcs_goods_cell_loading);
            cell.setTag(holder);
        } else {
            holder = (ViewHolder)cell.getTag();
        }
        
        Goods goods = mGoods[position];
        String url = goods.thumbnailURL;
        try {
            // A null or malformed thumbnailURL makes this constructor throw MalformedURLException,
            // which is caught below, so such a cell is returned with only its loading state.
            URL u = new URL(url);
            // The pool is keyed by the same URL object form that the Retriever uses when it stores
            // bitmaps.
            Bitmap bitmap = bitmapPool.get(u);
            if (bitmap == null) {
                // ビットマップがキャッシュに無ければロード
                retrieveUrls();
            } else {
                // ビットマップがキャッシュにあれば展開
                if (holder.loadingView.getVisibility() == View.VISIBLE) {
                    // ローディングが表示されていれば非表示にする
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }
                // ビットマップを展開
                holder.imageView.setImageBitmap(bitmap);
            }
        } catch (MalformedURLException e) {
            String message = e.getMessage();
            // getMessage can be null, so the fallback text carries the URL instead.
            Log.e(TAG, message != null ? message : "MalformedURLException url=" + url);
        }
        return cell;
    }
    
    /**
     * URLからビットマップをロードするスレッドを実行する。
     */
    private void retrieveUrls() {
        // A download is posted only once per adapter. The thread quits when its Retriever has
        // run, and later misses post nothing.
        if (mDownloadThread == null) {
            // The thread is named from the category id, giving the text "null" when no category
            // was set.
            mDownloadThread = new HandlerThread(String.valueOf(mCategoryId));
            mDownloadThread.start();
            mDownloadHandler = new Handler(mDownloadThread.getLooper());
            // The Retriever receives the whole array, so every entry is fetched, not only the one
            // that missed.
            Retriever r = new Retriever(mGoods);
            mDownloadHandler.post(r);
        }
    }
    
    /**
     * ビットマップをロードするクラス。
     *
     */
    class Retriever implements Runnable {
        
        /** URLの配列. */
        private URL[] mUrls;

        /**
         * コンストラクタ.
         * 
         * @param goods 商品データ
         */
        public Retriever(Goods[] goods) {
            // URLs are built here on the calling thread; entries whose URL is null or malformed
            // stay null in the array and are skipped in run.
            if (goods != null) {
                int length = goods.length;
                mUrls = new URL[length];
                for (int i = 0; i < length; i++) {
                    // 配列バッファを作成しておく
                    if (goods[i].thumbnailURL != null) {
                        try {
                            mUrls[i] = new URL(goods[i].thumbnailURL);
                        } catch (MalformedURLException e) {
                            String message = e.getMessage();
                            Log.e(TAG, message != null ? message : "MalformedURLException url=" + goods[i].thumbnailURL);
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            // With a null or empty URL array it returns at once, so no refresh is posted and the
            // quit call at the end is not reached.
            if (mUrls == null || mUrls.length < 1) {
                // 一つもURLが無ければ終了
                return;
            }
            int length = mUrls.length;
            for (int i = 0; i < length; i++) {
                URL u = mUrls[i];
                if (u != null) {
                    byte[] data = getInternetResource(u);
                    // A failed download gives null data, which yields a null bitmap and the error
                    // log below.
                    Bitmap bitmap = createBitmap(data);
                    if (bitmap != null) {
                        // プールへ追加
                        bitmapPool.put(u, bitmap);
                        
                        // Refreshes only after successful even indices; for example, with 5 URLs
                        // that all load, refreshes follow indices 0, 2 and 4, plus the final one.
                        if (i % 2 == 0) {
                            // 2回に一回は更新
                            // UIスレッドで表示を変更
                            mMainHandler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "[cannot create bitmap. url=" + u + "]");
                    }
                }
            }
            // 最後に一回更新
            mMainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
            // The download thread ends with this run.
            mDownloadThread.quit();
        }
        
        /**
         * バイト配列からビットマップを作成する。
         * 
         * @param data 商品画像のバイト配列
         * @return 作成したビットマップ
         */
        private Bitmap createBitmap(final byte[] data) {
            Bitmap bitmap = null;
            
            if (data != null) {
                int length = data.length;
                // Decodes with default options; data that cannot be decoded yields a null bitmap.
                bitmap = BitmapFactory.decodeByteArray(data, 0, length);
            }
            
            return bitmap;
        }

        /**
         * URLからバイト配列を取得する。.
         * 
         * @param u URL
         * @return バイト配列
         */
        private byte[] getInternetResource(URL u) {
            byte[] result = null;
            InputStream in = null;
            ByteArrayOutputStream out = null;
            try {
                in = (InputStream)u.getContent();
                if (in != null) {
                    final int BUFFER_SIZE = 256;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    out = new ByteArrayOutputStream();
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int length = 0;(length = in.read(buffer, 0, buffer.length)) != -1;) {
                        out.write(buffer, 0, length);
                    }
                }
                // out stays null when getContent returned no stream, leaving the result null.
                if (out != null) {
                    result = out.toByteArray();
                }
            } catch (IOException e) {
                String message = e.getMessage();
                Log.e(TAG, message != null ? message : "IOException url=" + u);
            } catch (NullPointerException e) {
                String message = e.getMessage();
                Log.e(TAG, message != null ? message : "NullPointerException");
            } finally {
                // Both streams are closed in finally whatever the outcome; close failures are
                // ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                    }
                }
            }
            return result;
        }
        
    }
    
    /**
     * ビューホルダ.<br>
     * 画像とローディング用ビューを保持する。
     *
     */
    static class ViewHolder {
        /** 画像ビュー */
        public ImageView imageView;
        /** ローディング用ビュー */
        public View loadingView;
    }

}
