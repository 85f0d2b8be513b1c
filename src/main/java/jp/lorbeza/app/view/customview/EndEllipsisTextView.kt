/*
 * Appends a label from a string resource after the text. When text plus label overflow the line
 * limit, it inserts an ellipsis and trims the original text one character at a time until the
 * whole candidate ends within the visible end. The work runs once per attachment:
 * onAttachedToWindow clears the flag, and the next onLayout does the fitting. The visible end is
 * read from the last allowed line, stepping back to earlier lines while it is zero. Layout lookups
 * that throw are recorded to Crashlytics and count as zero. originalText changes only through
 * mOriginalText, not through setText.
 */
package jp.lorbeza.app.view.customview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import jp.lorbeza.app.R

/**
 * テキストを末尾でellipsisし末尾に指定された文言を表示します。
 */
class EndEllipsisTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    @Suppress("PrivatePropertyName")
    private val ellipsis = '\u2026'
    private var ellipsized = false
    private var originalText = ""
    /**
     * This stays null when the attribute is absent, and then onLayout adds nothing.
     */
    private var ellipsisLabelId: Int? = null

    @Suppress("PropertyName")
    var mOriginalText: String
        get() {
            return originalText
        }
        set(value) {
            originalText = value
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.EndEllipsisTextView, defStyleAttr, 0)
            // Index 0 is the first attribute declared in the EndEllipsisTextView styleable. Without
            // it the id stays null, so no label is added.
            ellipsisLabelId = a.getResourceId(0, 0).takeIf { it != 0 }
            a.recycle()
        }
    }

    /**
     * An out-of-range line gives 0, which getVisibleEnd treats as a line with no visible end.
     */
    private fun lineVisibleEnd(line: Int): Int {
        return try {
            layout.getLineVisibleEnd(line)
        } catch (e: IndexOutOfBoundsException) {
            FirebaseCrashlytics.getInstance().recordException(Exception("EndEllipsisTextView IndexOutOfBoundsException: text: $text"))
            0
        }
    }

    /**
     * For example, maxLines 3 gives line index 2, the last allowed line. maxLines 1 or an unset
     * limit (Int.MAX_VALUE) gives index 1.
     */
    private fun getMaxLine(): Int = if (maxLines > 1 && maxLines != Int.MAX_VALUE) maxLines - 1 else 1

    private fun getVisibleEnd(): Int {
        // linesが指定されていた場合、(max - 1)行目の文字を参照する(それ以降はellipsis対象になるので表示されない)
        val max = getMaxLine()
        var end = lineVisibleEnd(max)
        var i = max
        // getLineVisibleEnd() が 0 の間は前の行を順に参照する
        while (end == 0 && i >= 0) {
            // The loop stops once index 0 has been passed, so the result may still be 0.
            end = lineVisibleEnd(--i)
        }
        return end
    }

    private fun setLabelAfterEllipsis(labelId: Int?) {
        if (labelId != null) {
            val text = context.getString(labelId)
            // The full text plus label is tried first. If its length equals the visible end,
            // everything shows and no ellipsis is added.
            setText(originalText + text)
            val end = getVisibleEnd()
            if (originalText.length + text.length == end) return
            setText(originalText + ellipsis + text)
            // 末尾から1文字ずつ削り、ラベルが表示範囲に収まるまで繰り返す
            var dropCount = 0
            while (true) {
                val calcText = originalText.dropLast(dropCount) + ellipsis + text
                setText(calcText)
                val visibleEnd = getVisibleEnd()
                // Example: if 120 chars are visible and the candidate is 125, another char is
                // dropped. The loop also ends when no line reports a visible end, or when no
                // original character is left to drop.
                if (calcText.length > visibleEnd) {
                    if (visibleEnd <= 0 || dropCount >= originalText.length) return
                } else {
                    return
                }
                dropCount++
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resetting here makes each reattachment recalculate with the current text.
        ellipsized = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!ellipsized) {
            // The flag is set before the call because setLabelAfterEllipsis calls setText, which
            // can request another layout; the flag keeps that layout from running the fitting
            // again.
            ellipsized = true
            setLabelAfterEllipsis(ellipsisLabelId)
        }
    }
}
