/*
 * Wraps the Compose block in a RecyclerView.ViewHolder. The companion create function builds a
 * TopPontapassPointUpSelectComposeView from a Context, the list StateFlow and the two click
 * callbacks, then hands that view to a new holder.
 */
package jp.lorbeza.app.view.home.tabs.main.compose.topPontapassPointUpSelect

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import jp.lorbeza.usecase.data.ListItem
import jp.lorbeza.usecase.data.PontapassPointUpSelectList
import kotlinx.coroutines.flow.StateFlow

/**
 * ポンタパスポイントアップ
 */
class TopPontapassPointUpSelectViewHolder(
    private val view: TopPontapassPointUpSelectComposeView
) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(
            context: Context,
            pontapassPointUpSelectList: StateFlow<PontapassPointUpSelectList>,
            onClickItem: (ListItem, Int) -> Unit,
            onClickFooter: () -> Unit,
        ): TopPontapassPointUpSelectViewHolder {
            // The flow and callbacks reach the view only here, at creation, because the holder has
            // no separate bind step.
            val view = TopPontapassPointUpSelectComposeView(
                context = context,
                pontapassPointUpSelectList = pontapassPointUpSelectList,
                onClickItem = onClickItem,
                onClickFooter = onClickFooter,
            )
            return TopPontapassPointUpSelectViewHolder(view)
        }
    }
}
