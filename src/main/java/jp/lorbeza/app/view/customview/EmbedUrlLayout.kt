/*
 * Builds child views from a timeline item's mixed contents. Embed entries become image or card
 * views depending on their type, and non-blank strings become text views whose links are
 * re-wrapped. bind stores the screen name and track info first, because the child builders and
 * click handlers read them, and every bind clears the earlier children. Images load through Glide
 * with listeners that swap a placeholder, and any tapped embed or link reports the stored track
 * info to the analytics tracker.
 */
package jp.lorbeza.app.view.customview

import android.content.Context
import android.text.Spannable
import android.text.Spanned
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import jp.lorbeza.app.databinding.ViewEmbedCardBinding
import jp.lorbeza.app.databinding.ViewEmbedImageBinding
import jp.lorbeza.app.databinding.ViewEmbedTextBinding
import extension.hide
import jp.lorbeza.app.R
import jp.lorbeza.app.constant.EmbedType
import jp.lorbeza.app.data.TimelineTrackInfo
import jp.lorbeza.app.model.Timeline.TimelineInfo.Embed
import jp.lorbeza.app.util.AnalyticsTracker
import jp.lorbeza.app.viewmodel.EmbedViewModel

class EmbedUrlLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Both fields are set in bind. They are read by the view builders and again by sendTrackInfo
     * at click time, so a click reports the values from the latest bind.
     */
    private var screenName: String? = null
    private var trackInfo: TimelineTrackInfo? = null

    fun bind(
        screenName: String?,
        contents: List<Any>?,
        timelineTrackInfo: TimelineTrackInfo
    ) {
        this.screenName = screenName
        this.trackInfo = timelineTrackInfo
        // Clearing first keeps a rebound layout from appending to its old contents.
        removeAllViews()
        // Null contents leave the layout empty. Items that are neither Embed nor a non-blank
        // String are skipped.
        contents?.forEach {
            if (it is Embed) {
                addView(createEmbedView(it))
            } else if (it is String && it.isNotBlank()) {
                addView(createTextView(it))
            }
        }
    }

    private fun createEmbedView(embed: Embed): View {
        // Only IMAGE gets the image layout; every other type falls to the card layout.
        return when (embed.embedType) {
            EmbedType.IMAGE -> createImageEmbed(embed)
            else -> createCardEmbed(embed)
        }
    }

    private fun createImageEmbed(embed: Embed): View {
        val binding = DataBindingUtil.inflate<ViewEmbedImageBinding>(LayoutInflater.from(context), R.layout.view_embed_image, this, false)
        val viewModel = EmbedViewModel(embed, screenName)
        binding.viewModel = viewModel
        // applyImageConstraint leaves the constraints unchanged when the ratio is null or blank.
        binding.imageArea.applyImageConstraint(R.id.frame_layout, viewModel.imageRatio())
        binding.executePendingBindings()
        binding.frameLayout.setupClick(viewModel)
        loadEmbedImage(binding.image, binding.backgroundImage, binding.imageArea, embed.imageUrl)
        return binding.root
    }

    private fun createCardEmbed(embed: Embed): View {
        val binding = DataBindingUtil.inflate<ViewEmbedCardBinding>(LayoutInflater.from(context), R.layout.view_embed_card, this, false)
        val viewModel = EmbedViewModel(embed, screenName)
        binding.viewModel = viewModel
        binding.executePendingBindings()
        binding.cardView.setupClick(viewModel)
        loadCardImage(binding.image, binding.backgroundImage, embed.imageUrl)
        return binding.root
    }

    private fun createTextView(text: String): View {
        val binding = DataBindingUtil.inflate<ViewEmbedTextBinding>(LayoutInflater.from(context), R.layout.view_embed_text, this, false)
        binding.body.text = text
        // The text read back from the view is what gets re-spanned. If it is not a Spannable, its
        // links are left as they are and tapping them sends no tracking.
        replaceUrlSpans(binding.body.text) {
            sendTrackInfo()
        }
        binding.executePendingBindings()
        return binding.root
    }

    private fun loadEmbedImage(
        imageView: AppCompatImageView,
        backgroundImageView: AppCompatImageView?,
        imageArea: View,
        url: String?
    ) {
        Glide
            .with(this)
            .load(url)
            .listener(ImageLoadListener(backgroundImageView, imageArea))
            .into(imageView)
    }

    private fun loadCardImage(imageView: AppCompatImageView, backgroundImageView: AppCompatImageView?, url: String?) {
        // Only a non-null blank URL hides the image and skips loading. A null URL still goes
        // through Glide.
        if (url?.isBlank() == true) {
            imageView.visibility = View.GONE
            return
        }

        Glide
            .with(this)
            .load(url)
            .listener(CardImageLoadListener(backgroundImageView))
            .into(imageView)
    }

    private fun replaceUrlSpans(charSequence: CharSequence, onClick: () -> Unit) {
        val spannable = charSequence as? Spannable ?: return
        spannable.getSpans(0, charSequence.length, URLSpan::class.java).forEach { urlSpan ->
            val start = spannable.getSpanStart(urlSpan)
            val end = spannable.getSpanEnd(urlSpan)
            // Each URLSpan is replaced over the same start and end by a UrlClickSpan that carries
            // the URL, the screen name and the tracking callback.
            spannable.removeSpan(urlSpan)
            spannable.setSpan(
                UrlClickSpan(context, urlSpan.url, screenName, onClick),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    private fun ConstraintLayout.applyImageConstraint(viewId: Int, ratio: String?) {
        if (ratio.isNullOrBlank()) return
        ConstraintSet().apply {
            // clone copies this layout's current constraints, so applying them back changes only
            // the dimension ratio of viewId.
            clone(this@applyImageConstraint)
            setDimensionRatio(viewId, ratio)
            applyTo(this@applyImageConstraint)
        }
    }

    private fun View.setupClick(viewModel: EmbedViewModel) {
        val url = viewModel.embed.url
        // Without a URL the view is hidden and gets no click listener.
        if (url.isNullOrBlank()) {
            hide()
        } else {
            setOnClickListener { onEmbedClick(viewModel, this@EmbedUrlLayout, it) }
        }
    }

    private fun sendTrackInfo() {
        // Nothing is sent before the first bind, since trackInfo is still null. When it is set,
        // both the track info and its timeline id are reported.
        trackInfo?.run {
            AnalyticsTracker.TimelineTracker.setTrackInfo(this)
            AnalyticsTracker.TimelineTracker.setTimelineId(timelineId)
        }
    }

    companion object {

        /**
         * Opens the URL first, then records tracking. The layout is passed in because the
         * companion has no instance of its own.
         */
        private fun onEmbedClick(viewModel: EmbedViewModel, embedUrlLayout: EmbedUrlLayout, view: View) {
            viewModel.openUrl(view.context)
            embedUrlLayout.sendTrackInfo()
        }
    }
}
