/*
 * Shows the error state of the point rally row. It has a reload button that trades places with a
 * progress indicator, and an optional point-back banner. The click listeners are registered once
 * in init and only forward to the lambdas passed to create, so the caller decides what a reload or
 * a banner tap does. updateState sets every visibility this holder controls from two flags, so
 * each call fully replaces the row's previous state.
 */
package jp.lorbeza.app.view.home.tabs.main.v6

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.lorbeza.app.R
import jp.lorbeza.app.view.customview.LorbezaProgress

class V6HomePointRallyErrorViewHolder(
    itemView: View,
    private val onReloadClick: () -> Unit,
    private val clickPointBackAffiliateBanner: () -> Unit
) : RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(
            inflater: LayoutInflater,
            parent: ViewGroup,
            onClickPointRallyReload: () -> Unit,
            onClickPointBackAffiliateBanner: () -> Unit
        ) : V6HomePointRallyErrorViewHolder {
            // Both callbacks are stored for the life of the holder and are not replaced on rebind.
            return V6HomePointRallyErrorViewHolder(inflater.inflate(R.layout.v6_category_point_rally_error, parent, false), onClickPointRallyReload, onClickPointBackAffiliateBanner)
        }
    }

    private val errorProgressBar: LorbezaProgress by lazy { itemView.findViewById(R.id.v6_category_point_rally_progress) }
    private val reloadButton: TextView by lazy { itemView.findViewById(R.id.v6_category_point_rally_reload_button) }
    private val pointBackAffiliateBannerArea: LinearLayout by lazy {
        itemView.findViewById(
            R.id.v6_point_back_top_container
        )
    }
    private val pointBackAffiliateBanner: ImageView by lazy { itemView.findViewById(R.id.v6_point_back_top_banner) }

    /**
     * Registering the listeners here resolves the lazy views at construction, so the inflated
     * layout must already contain both ids.
     */
    init {
        // ボタンのリスナーを登録(リロード)
        reloadButton.setOnClickListener(::onReloadButtonClick)
        // ボタンのリスナーを登録(ポイントバックなどのお得情報)
        pointBackAffiliateBanner.setOnClickListener(::onPointBackAffiliateBannerClick)
    }

    private fun onReloadButtonClick(view: View) {
        onReloadClick.invoke()
    }

    private fun onPointBackAffiliateBannerClick(view: View) {
        clickPointBackAffiliateBanner.invoke()
    }

    /**
     * With loading true the button is hidden and the progress is shown; with false it is the
     * reverse. Either way, exactly one of the two is visible.
     */
    fun updateState(loading: Boolean, showBanner: Boolean) {
        // お得情報バナーの表示/非表示
        pointBackAffiliateBannerArea.visibility = if (showBanner) View.VISIBLE else View.GONE
        // リロードのボタンとProgressBarの表示を切り替える
        if (loading) {
            reloadButton.visibility = View.GONE
            errorProgressBar.visibility = View.VISIBLE
        } else {
            reloadButton.visibility = View.VISIBLE
            errorProgressBar.visibility = View.GONE
        }
    }
}
