package com.lanretix.auoneshopping.service;

import android.content.Context;

import com.lanretix.auoneshopping.dao.GoodsBrowseLogDao;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.entity.GoodsBrowseLog;

import java.util.Date;

/**
 * 商品閲覧履歴に関するサービス.<br>
 * Services relating to product browsing history.<br>
 */
public class GoodsBrowseLogService {
    /**
     * かんたんページ.<br>
     * Easy page.<br>
     */
    public static final int PAGE_EASY = 10001;
    /**
     * 詳細ページ.<br>
     * Detail page.<br>
     */
    public static final int PAGE_DETAIL = 10002;

    /**
     * コンテキスト.<br>
     * Context.<br>
     */
    private Context mContext;

    /**
     * コンストラクタ.<br>
     * Constructor.<br>
     * 
     * @param context
     *            コンテキスト.<br>
     *            Context.<br>
     */
    public GoodsBrowseLogService(final Context context) {
        mContext = context;
    }

    /**
     * 表示した履歴の保存を行う.<br>
     * Saves the displayed history.<br>
     * 
     * @param goodsID
     *            商品ID.<br>
     *            Product ID.<br>
     * @param thumbnailURL
     *            サムネイルURL.<br>
     *            Thumbnail URL.<br>
     * @param itemURL
     *            商品URL.<br>
     *            Product URL.<br>
     * @return 結果.<br>
     *         Result.<br>
     */
    public boolean shown(final int goodsID, final String thumbnailURL, final String itemURL) {

        final GoodsBrowseLog entity = new GoodsBrowseLog();
        entity.pageID = PAGE_DETAIL;
        entity.goodsID = goodsID;
        entity.thumbnailURL = thumbnailURL;
        entity.logDate = new Date();
        entity.itemURL = itemURL;

        final GoodsBrowseLogDao dao = new GoodsBrowseLogDao(mContext);
        return dao.insert(entity) > 0;
    }

    /**
     * 引数で指定されたページIDの履歴の最新から指定件数ログを取得する.<br>
     * Retrieves logs designated number from the newest histories of page ID specified as an argument.<br>
     * 
     * @param pageID
     *            ページID.<br>
     *            Page ID.<br>
     * @param limit
     *            取得件数.<br>
     *            Acquired cases.<br>
     * @return 商品の一覧.<br>
     *         List of products.<br>
     */
    public Goods[] getLog(final int pageID, final int limit) {

        final GoodsBrowseLogDao dao = new GoodsBrowseLogDao(mContext);
        final GoodsBrowseLog[] logs = dao.find(true, new int[] { pageID }, 0, limit);

        Goods[] list = null;
        if (logs != null) {
            final int count = logs.length;
            list = new Goods[count];
            for (int i = 0; i < count; i++) {
                final Goods goods = new Goods();
                goods.id = (int) logs[i].goodsID;
                goods.thumbnailURL = logs[i].thumbnailURL;

                list[i] = goods;
            }
        }

        return list;
    }

    /**
     * ログの全件削除を行う.<br>
     * Deletes all the logs.<br>
     */
    public void clear() {

        final GoodsBrowseLogDao dao = new GoodsBrowseLogDao(mContext);
        dao.deleteAll();
    }
}
