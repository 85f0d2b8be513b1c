/*
 * Holds the detail of one item for display: title, shop, image URL sets, status and deal-type
 * icons, point, mile and price strings, review data, social links, stock with SKU options,
 * time-sale and reservation dates, and seller and exhibit ids. Nested static classes group related
 * values. No method converts or checks them, and prices, counts and dates are kept as strings.
 */
package com.lanretix.auoneshopping.entity;

import java.util.List;

public class ItemInfo {
  // 商品名
  public String item_title;

  // ショップ名
  public String shop_name;

  public static class ImageUrl {
    public String thum;

    public String image;

    public String pop;
  }

  // 画像URL
  public List<ImageUrl> image_url;

  /** 商品アイコン */
  public List<DownloadableIcon> icons;

  // 取引種別
  public List<DownloadableIcon> deal_type_icons;

  // ポイント数値
  public String bp_value;

  // ポイント表記
  public String bp_rate;

  // マイル数値
  public String mg_value;

  // 価格
  public String usual_price;

  // 現在価格
  public String current_price;

  // 送料
  public String ship_fee_string;

  public static class ReviewInfo {

    public DownloadableIcon rvstar_icon;

    public String irv_campaign_flg;

    public String rvavg;

    public String rvnum;

  }

  // 商品評価情報
  public ReviewInfo review_info;

  // SNSリンク
  public List<SocialList> social_list;

  public static class SocialList {
    public String name;

    public String url;

  }

  // セラーID
  public Integer exhibiter_id;

  /**
   * A name paired with an Integer value; it is the element type of both SKU select lists.
   */
  public static class NameValue {
    public String name;
    public Integer value;
  }

  public static class StockInfo {
    public String request_flg;

    // 在庫数値
    public Integer remain_num;

    // 残り・完売表記
    public String remain_num_string;

    // SKU一覧の表示フラグ
    public String sku_show_flg;

    public static class SkuOptionInfo {
      public String seq_sku_id;

      public String name_0;

      public String name_1;

      /**
       * state nests strings two levels deep, and value nests integers three levels deep.
       */
      public List<NameValue> sku_select_0;
      public List<NameValue> sku_select_1;
      public List<List<String>> state;
      public List<List<List<Integer>>> value;

    }

    public SkuOptionInfo sku_option_info;

  }

  // 在庫情報
  public StockInfo stock_info;

  // セールstatus
  public static class TimesaleInfo {

    // タイムセールステータス
    public String timesale_st;

    // セール開始日
    public String timesale_start_date;

    // セール終了日
    public String timesale_end_date;
  }

  public TimesaleInfo timesale_info;

  // 商品発送予定日
  public static class ReservationInfo {

    // 送荷予定日
    public String tran_date;
    
    // 商品販売開始予定日
    public String sales_start_date;

  }

  public ReservationInfo reservation_info;

  public Integer exhibit_id;
}
