/*
 * Holds the search filter for a goods listing: keywords, a deal type, a price range, six boolean
 * filter flags and an optional category. It is Serializable, so it can be stored or passed as a
 * whole.
 */
package com.lanretix.auoneshopping.entity;

import java.io.Serializable;
import java.math.BigInteger;

public class ListingFilterInfo implements Serializable {

    /** シリアルバージョンID */
    private static final long serialVersionUID = 1L;

    public String keyword;
    public String notKeyword;
    public String dealType;
    public BigInteger priceMin;
    public BigInteger priceMax;
    public boolean filter_ct;
    public boolean filter_mbglow;
    public boolean filter_sff;
    public boolean filter_st2;
    public boolean filter_rvcf;
    public boolean filter_ts_scope;
    public Integer categoryId;
    public String categoryName;
    
    public void setCategoryId(int categoryId) {
        // Ids of zero or below clear the filter, so 0 or -1 store null, while 12 stores 12.
        if (categoryId > 0) 
            this.categoryId = categoryId;
        else
            this.categoryId = null;
    }
}
