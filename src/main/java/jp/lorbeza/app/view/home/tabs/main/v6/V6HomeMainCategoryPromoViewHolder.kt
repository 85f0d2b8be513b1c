/*
 * Renders a list of promotion features as clickable cells inside a LinearLayout in a RecyclerView
 * row, and hides the promotion layout when there is nothing to show. Each bind call clears the
 * cells and rebuilds them. A tap on a cell reports its one-based position to TrackingUtil and then
 * opens the feature's linkUrl in WebViewActivity.
 */
package jp.lorbeza.app.view.home.tabs.main.v6

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import jp.lorbeza.app.R
import jp.lorbeza.app.util.TrackingUtil
import jp.lorbeza.app.view.activity.WebViewActivity
import jp.lorbeza.app.view.customview.v6.V6HomeMainCategoryViewPromoCell
import jp.lorbeza.usecase.data.Feature
import jp.lorbeza.usecase.data.V6UIPromotionCategories

class V6HomeMainCategoryPromoViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(
            inflater: LayoutInflater,
            parent: ViewGroup
        ) : V6HomeMainCategoryPromoViewHolder {
            // attachToRoot is false, so the inflated view is returned unattached and the
            // RecyclerView attaches it itself.
            return V6HomeMainCategoryPromoViewHolder(inflater.inflate(R.layout.v6_home_main_category_promo_view, parent, false))
        }
    }

    /**
     * Looked up on first use and then cached for the life of the holder, across rebinds.
     */
    private val container: LinearLayout by lazy {
        itemView.findViewById(R.id.v6_category_home_content_list)
    }

    /**
     * The holder argument supplies the context that starts WebViewActivity. Tracking is sent
     * before the activity is started.
     */
    private fun onPromoClick(index: Int, holder: V6HomeMainCategoryPromoViewHolder, feature: Feature, view: View) {
        // タップされた位置(1始まり)を計測
        TrackingUtil.Tracker.trackPromotionCategoryTap(index + 1)
        WebViewActivity.start(holder.container.context, feature.linkUrl)
    }

    fun bind(promotionCategories: V6UIPromotionCategories) {
        // Either condition alone hides the layout. When the layout is hidden, the cells left from
        // an earlier bind are not cleared.
        if (promotionCategories.isEmpty() || promotionCategories.features == null) {
            itemView.findViewById<LinearLayout>(R.id.home_contents_promotion_layout).visibility = View.GONE
        }else {
            itemView.findViewById<LinearLayout>(R.id.home_contents_promotion_layout).visibility = View.VISIBLE
            // Cells from a previous bind are removed, so a recycled row does not repeat them.
            container.removeAllViews()
            promotionCategories.features?.forEachIndexed { index, feature ->
                val cell = V6HomeMainCategoryViewPromoCell(container.context).apply {
                    setFeature(feature)
                }
                // index is zero-based from forEachIndexed. onPromoClick adds one, so the first cell is
                // tracked as 1.
                cell.setOnClickListener { view -> onPromoClick(index, this@V6HomeMainCategoryPromoViewHolder, feature, view) }
                container.addView(cell)
            }
        }
    }
}
