/*
 * Holds advertising mapping data: a Top block of three ints and a list of Category entries, each
 * with master_id, top_category_id and layer. Each class renders itself in a bracketed debug form.
 * The outer toString relies on the nested ones, because appending a List uses each element's
 * toString.
 */
package com.lanretix.auoneshopping.entity;

import java.util.List;

//-------------------
//広告マッピングのdto
//--------------------
public class AdMapping{
  public Top top;
  public List<Category> category;  
  //top
  public static class Top {
	  public int top1;
	  public int top2;
	  public int top3;

	  public String toString() {
	    StringBuilder builder = new StringBuilder();
	    builder.append("Top [top1=");
	    builder.append(top1);
	    builder.append(", top2=");
	    builder.append(top2);
	    builder.append(", top3=");
	    builder.append(top3);
	    builder.append("]");
	    return builder.toString();
	  }
  }
  //category
  public static class Category {
	  public int master_id;
	  public int top_category_id;
	  public int layer;

	  public String toString() {
	    StringBuilder builder = new StringBuilder();
	    builder.append("Category [master_id=");
	    builder.append(master_id);
	    builder.append(", top_category_id=");
	    builder.append(top_category_id);
	    builder.append(", layer=");
	    builder.append(layer);
	    builder.append("]");
	    return builder.toString();
	  }
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AdMapingDto [top=");
    builder.append(top);
    builder.append(", category=");
    // A null list is appended as "null" instead of failing.
    builder.append(category);
    builder.append("]");
    return builder.toString();
  }
  
}
