/*
 * Holds promotion data: show_num and a list of Promo entries, each with five text fields, a link
 * URL and five image URLs. Both classes render bracketed debug text, and Promotion's toString
 * prints the list through each Promo's toString.
 */
package com.lanretix.auoneshopping.entity;

import java.util.List;

public class Promotion {
  public Promotion() {

  }

  public static class Promo {
    /** 説文1 */
    public String text1;
    /** 説文2 */
    public String text2;
    /** 説文3 */
    public String text3;
    /** 説文4 */
    public String text4;
    /** 説文5 */
    public String text5;
    /** 紐づくurlリンク */
    public String link_url;
    /** 紐づくurlリンク */
    public String image_url;
    /** 紐づくurlリンク */
    public String image_url2;
    /** 紐づくurlリンク */
    public String image_url3;
    /** 紐づくurlリンク */
    public String image_url4;
    /** 紐づくurlリンク */
    public String image_url5;

    /**
     * Fields are appended in declaration order, and a null field shows as "null" because
     * StringBuilder.append accepts null.
     */
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Promo [text1=");
      builder.append(text1);
      builder.append(", text2=");
      builder.append(text2);
      builder.append(", text3=");
      builder.append(text3);
      builder.append(", text4=");
      builder.append(text4);
      builder.append(", text5=");
      builder.append(text5);
      builder.append(", link_url=");
      builder.append(link_url);
      builder.append(", image_url=");
      builder.append(image_url);
      builder.append(", image_url2=");
      builder.append(image_url2);
      builder.append(", image_url3=");
      builder.append(image_url3);
      builder.append(", image_url4=");
      builder.append(image_url4);
      builder.append(", image_url5=");
      builder.append(image_url5);
      builder.append("]");
      return builder.toString();
    }
    
  }

  public int show_num;
  public List<Promo> promos;

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Promotion [show_num=");
    builder.append(show_num);
    builder.append(", promos=");
    builder.append(promos);
    builder.append("]");
    return builder.toString();
  }

}
