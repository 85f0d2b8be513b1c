/*
 * Switches a card between wrap-content height and a fixed collapsedHeight. collapse measures at
 * full screen width with unbounded height. Only when the content is taller than collapsedHeight
 * does it pin the height and call onComplete, and while collapsedHeight is null it does nothing.
 */
package jp.lorbeza.app.view.customview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import extension.DisplayUtils

class ExpandCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    CardView(context, attrs, defStyleAttr) {

    var collapsedHeight: Int? = null

    fun expand() {
        layoutParams.let {
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Reassigning layoutParams makes the view request a new layout with the changed
            // height.
            layoutParams = it
        }
    }

    fun collapse(onComplete: () -> Unit) {
        measure(MeasureSpec.makeMeasureSpec(DisplayUtils.getScreenWidth(context), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        collapsedHeight?.takeIf { measuredHeight > it }?.run {
            layoutParams.let {
                it.height = this
                layoutParams = it
                onComplete()
            }
        }
    }
}
