/*
 * A card that inflates the new-notice item layout into itself on construction, so that layout's
 * views become its children.
 */
package jp.lorbeza.app.view.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.cardview.widget.CardView
import jp.lorbeza.app.R

class NewNoticeCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    CardView(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.view_item_new_notice, this)
    }

}
