/*
 * Binds a UIPointRally to the point rally row: its message, the button label and state, the
 * annotation and detail visibility, and the point-back banner. bind stores the rally so that the
 * click handlers, registered once in init, always act on the most recently bound data. A button
 * tap in POSSIBLE status disables the button and fires both get-point callbacks. In any other
 * status, the tap passes buttonUrl to the campaign callback when one is set. bind first resets the
 * button and the messages to defaults, then narrows them by status, and finally lets a
 * SuccessPointRally override the button.
 */
package jp.lorbeza.app.view.home.tabs.main.v6

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import extension.getDisplayWidth
import jp.lorbeza.app.R
import jp.lorbeza.usecase.data.PointRally
import jp.lorbeza.usecase.data.SuccessPointRally
import jp.lorbeza.usecase.data.UIPointRally

class V6HomePointRallyViewHolder(
    itemView: View,
    private val onClickPointRallyGetPoint: () -> Unit,
    private val clickPointGetting: (UIPointRally, View) -> Unit,
    private val clickPointRallyCampaign: (String) -> Unit,
    private val clickDetailMessage: (String) -> Unit,
    private val clickPointBackAffiliateBanner: () -> Unit
) : RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(
            inflater: LayoutInflater,
            parent: ViewGroup,
            onClickPointRallyGetPoint: () -> Unit,
            onClickPointGetting: (UIPointRally, View) -> Unit,
            onClickPointRallyCampaign: (String) -> Unit,
            onClickDetailMessage: (String) -> Unit,
            onClickPointBackAffiliateBanner: () -> Unit
        ): V6HomePointRallyViewHolder {
            return V6HomePointRallyViewHolder(
                inflater.inflate(R.layout.v6_category_point_rally, parent, false),
                onClickPointRallyGetPoint,
                onClickPointGetting,
                onClickPointRallyCampaign,
                onClickDetailMessage,
                onClickPointBackAffiliateBanner
            )
        }
    }

    /**
     * This stays null until the first bind, and until then all three click handlers that read it
     * do nothing.
     */
    private var pointRally: UIPointRally? = null
    private val pointRallyMessage: TextView by lazy { itemView.findViewById(R.id.v6_point_rally_message) }

    private val button: TextView by lazy { itemView.findViewById(R.id.v6_point_rally_button) }
    private val pointBackAffiliateBannerArea: LinearLayout by lazy {
        itemView.findViewById(
            R.id.v6_point_back_top_container
        )
    }
    private val pointBackAffiliateBanner: ImageView by lazy { itemView.findViewById(R.id.v6_point_back_top_banner) }
    private val annotationMessage: TextView by lazy { itemView.findViewById(R.id.v6_point_rally_status_message) }
    private val detailMessage: LinearLayout by lazy { itemView.findViewById(R.id.v6_point_rally_detail_message) }

    init {
        // ボタンのリスナーを登録(ポイントゲット)
        button.setOnClickListener(::onPointGettingClick)
        // 注釈メッセージのリスナーを登録（詳細ページへの誘導など）
        detailMessage.setOnClickListener(::onDetailMessageClick)
        // ボタンのリスナーを登録(ポイントバックなどのお得情報)
        pointBackAffiliateBanner.setOnClickListener(::onPointBackAffiliateBannerClick)
    }

    /**
     * The button is disabled before the callbacks run, so repeated taps cannot request the point
     * twice. It stays disabled until the next bind re-enables it.
     */
    private fun onPointGettingClick(view: View) {
        pointRally?.run {
            // ポイントラリーのステータスがPossible(可能)の状態であればポイントをゲットする/getPointボタンをdisableにする
            when (status) {
                PointRally.Status.POSSIBLE -> {
                    button.isEnabled = false
                    onClickPointRallyGetPoint.invoke()
                    // The get-point callback runs first, then this one receives the bound rally
                    // and the tapped view.
                    clickPointGetting.invoke(this, view)
                }
                else -> {
                    buttonUrl?.run {
                        clickPointRallyCampaign.invoke(this)
                    }
                }
            }
        }
    }

    /**
     * Nothing happens when detailUrl is null.
     */
    private fun onDetailMessageClick(view: View) {
        pointRally?.run {
            detailUrl?.let {
                clickDetailMessage.invoke(it)
            }
        }
    }

    private fun onPointBackAffiliateBannerClick(view: View) {
        clickPointBackAffiliateBanner.invoke()
    }

    fun bind(pointRally: UIPointRally) {
        this.pointRally = pointRally

        // タイトルをセット
        pointRallyMessage.text = pointRally.pointrallyMessage
        // When getDisplayWidth() is below 360, the message is set to 13sp. There is no else
        // branch, so other widths keep whatever size the view already has.
        if (itemView.context.getDisplayWidth() < 360) {
            // 画面の横幅が狭い場合はサイズを小さく
            // setTextSizeで直接指定する場合はspで指定する
            pointRallyMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }

        // ボタンのメッセージを設定
        button.text = pointRally.buttonLabel
        // This reset is needed because POINT_GOT, a SuccessPointRally and a previous tap all leave
        // the button disabled on a reused holder.
        button.isEnabled = true
        // 注釈メッセージを表示
        annotationMessage.visibility = View.VISIBLE
        detailMessage.visibility = View.VISIBLE

        // お得情報バナーの表示/非表示
        pointBackAffiliateBannerArea.visibility = if (pointRally.displayPointBackAffiliateBanner) View.VISIBLE else View.GONE

        // ポイントラリーのPossibleの場合は注釈メッセージをさげる
        when(pointRally.status) {
            // POSSIBLE hides only the annotation and leaves the detail message visible.
            PointRally.Status.POSSIBLE -> {
                button.apply {
                    isEnabled = true
                }
                annotationMessage.visibility = View.GONE
            }
            // POINT_GOT disables the button and greys its text, hides the annotation, and keeps
            // the detail message visible.
            PointRally.Status.POINT_GOT -> {
                button.run {
                    isEnabled = false
                    setTextColor(itemView.context.getColor(R.color.gray))
                }
                annotationMessage.visibility = View.GONE
            }
            // UN_TARGET_USER shows the annotation text and hides the detail message.
            PointRally.Status.UN_TARGET_USER -> {
                button.apply {
                    isEnabled = true
                }
                annotationMessage.apply {
                    text = pointRally.annotation
                }
                detailMessage.visibility = View.GONE
            }
            else -> {
                annotationMessage.apply {
                    text = pointRally.annotation
                }
                detailMessage.visibility = View.GONE
            }
        }

        // This runs after the status branch, so it wins. For example, a SuccessPointRally with
        // POSSIBLE status still ends up with a disabled grey button whose label is
        // point_rally_success formatted with point.
        if (pointRally is SuccessPointRally) {
            button.apply {
                text = itemView.context.getString(R.string.point_rally_success, pointRally.point)
                setTextColor(itemView.context.getColor(R.color.gray))
                isEnabled = false
            }
        }
    }
}
