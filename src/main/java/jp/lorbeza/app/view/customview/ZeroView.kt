/*
 * An empty-state view that inflates its layout, stacks its children vertically, centers them
 * horizontally and fills the title, message and button. bindTexts looks up the three views by id
 * on each call and hides the button when its text is null or blank. It always installs the given
 * listener, so a null action replaces any earlier one. setupView is an extension that forwards to
 * bindTexts.
 */
package jp.lorbeza.app.view.customview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import jp.lorbeza.app.R

class ZeroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.view_zero, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    fun bindTexts(title: String?, message: String?, buttonText: String?, clickAction: OnClickListener?) {
        val titleView = findViewById<TextView>(R.id.title)
        val messageView = findViewById<TextView>(R.id.message)
        val zeroButton = findViewById<TextView>(R.id.button)
        titleView.text = title
        messageView.text = message
        zeroButton.text = buttonText
        zeroButton.visibility = if (buttonText.isNullOrBlank()) {
            GONE
        } else {
            VISIBLE
        }
        zeroButton.setOnClickListener(clickAction)
    }

    companion object {

        @JvmStatic
        fun ZeroView.setupView(title: String?, message: String?, buttonText: String?, action: OnClickListener?) {
            bindTexts(title, message, buttonText, action)
        }
    }
}
