/*
 * A Glide request listener that toggles a fallback image view by load outcome: on failure it shows
 * the view, and on success it hides it.
 */
package jp.lorbeza.app.view.customview

import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class CardImageLoadListener(
    private val imageView: AppCompatImageView?
) : RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        imageView?.visibility = View.VISIBLE
        // Returning true marks the failure as handled, so Glide does not pass it on to the target.
        return true
    }

    override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        imageView?.visibility = View.GONE
        // Returning false lets Glide put the loaded drawable into the target as usual.
        return false
    }
}
