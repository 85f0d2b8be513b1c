/*
 * Binds one timeline item: it sets the view model on the generated binding, shows the live
 * thumbnail only when the item carries live data, fills the embed list and wires the icon link.
 * The card's height is then chosen from the isContinueClicked flag on the shared timelineInfo, so
 * the choice survives rebinding. Tapping the continue area sets that flag and expands the card.
 * unbind forwards to the view model's onCleared, and clearImageCache drops Glide's memory cache
 * for the holder's context.
 */
package jp.lorbeza.app.view.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import jp.lorbeza.app.databinding.ItemTimelineBinding
import extension.ImageUtils
import extension.hide
import jp.lorbeza.app.data.TimelineTrackInfo
import jp.lorbeza.app.view.customview.ExpandCardView
import jp.lorbeza.app.view.customview.ForegroundImageView
import jp.lorbeza.app.viewmodel.ItemTimelineViewModel

class TimelineViewHolder(val binding: ItemTimelineBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(viewModel: ItemTimelineViewModel, screenName: String?) {
        binding.viewModel = viewModel
        binding.executePendingBindings()
        // This is reset first because a recycled holder may still show an earlier item's live
        // layout; only a non-null live makes it visible again.
        binding.liveLayout.visibility = View.GONE
        viewModel.timelineInfo.live?.let { live ->
            binding.liveImage.apply {
                ImageUtils.load(this, live.imageUrl)
                bindLiveClick(viewModel, this, live.liveId)
            }
            binding.liveLayout.visibility = View.VISIBLE
        }
        binding.embedUrls.bind(screenName, viewModel.contents, TimelineTrackInfo.create(viewModel.timelineInfo))
        binding.imageViewIcon.apply {
            bindIconLink(viewModel, this)
        }
        // Once the user has expanded this item, the measure-and-collapse step is skipped and the
        // card is shown expanded without the continue area, so a rebound holder stays open.
        if (!viewModel.timelineInfo.isContinueClicked) {
            showContinueArea()
        } else {
            binding.cardView.expand()
            binding.continueArea.visibility = View.GONE
        }

        binding.continueClickArea.setOnClickListener {
            // The flag is written before expanding so that a later bind of the same item takes the
            // expanded branch.
            viewModel.timelineInfo.isContinueClicked = true
            binding.cardView.expand()
            binding.continueArea.visibility = View.GONE
        }
    }

    fun clearImageCache() {
        Glide.get(binding.root.context).clearMemory()
    }

    private fun bindIconLink(viewModel: ItemTimelineViewModel, view: ForegroundImageView) {
        // A null or blank link hides the icon. Otherwise visibility is set back explicitly,
        // because a recycled view may have been hidden by an earlier item.
        if (viewModel.iconLinkUrl.isNullOrBlank()) {
            view.hide()
        } else {
            view.visibility = View.VISIBLE
            view.setOnClickListener { viewModel.openIconLink(it.context) }
        }
    }

    private fun bindLiveClick(viewModel: ItemTimelineViewModel, view: ForegroundImageView, liveId: Long) {
        view.setOnClickListener { viewModel.openLive(it.context, liveId) }
    }

    // 一旦展開して計測し、折りたたまれた場合のみ続きを表示するエリアを出す
    private fun showContinueArea(): ExpandCardView {
        return binding.cardView.apply {
            expand()
            binding.continueArea.visibility = View.GONE
            collapse {
                binding.continueArea.visibility = View.VISIBLE
            }
        }
    }

    fun unbind() {
        // binding.viewModel is null if bind never ran, and then onCleared is skipped.
        binding.viewModel?.onCleared()
    }
}
