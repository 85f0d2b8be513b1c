/*
 * A Glide listener for embedded images that changes a placeholder view and an area's background
 * color with the load result. On failure it shows the placeholder over the default embed color,
 * and on success it hides it over white.
 */
package jp.lorbeza.app.view.customview

import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import jp.lorbeza.app.R

class ImageLoadListener(
    private val imageView: AppCompatImageView?,
    private val background: View
) : RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        imageView?.visibility = View.VISIBLE
        background.setBackgroundColor(ContextCompat.getColor(background.context, R.color.timeline_embed_image_background_color_default))
        // Returning true marks the failure as handled, so Glide does not pass it on to the target.
        return true
    }

    override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        imageView?.visibility = View.GONE
        background.setBackgroundColor(ContextCompat.getColor(background.context, android.R.color.white))
        // Returning false lets Glide set the drawable on the target.
        return false
    }
}
