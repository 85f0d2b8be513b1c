/*
 * Backs one timeline entry for data binding: it reads display values from the UITimelineInfo
 * passed in and lets the user favorite or unfavorite the item or shop that the entry points to.
 * toggleFavorite sends the request through the item or shop use case. The success and error
 * handlers then update the model's watchFlg, the bound watched state and the actionEnabled guard,
 * and post results on the EventBus. Pending subscriptions live in one CompositeDisposable, which
 * onCleared empties.
 */
package jp.lorbeza.app.viewmodel

import android.content.Context
import androidx.databinding.BaseObservable
import event.DismissEvent
import event.EventBus
import event.FavoriteChangedEvent
import event.FavoriteRequestEvent
import event.ShowMessageEvent
import utils.DateUtils
import utils.DisplayUtils
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import jp.lorbeza.app.BR
import jp.lorbeza.app.R
import jp.lorbeza.app.data.TimelineTrackInfo
import jp.lorbeza.app.data.UITimeline
import jp.lorbeza.app.usecase.ItemFavoriteUseCase
import jp.lorbeza.app.usecase.ShopFavoriteUseCase
import jp.lorbeza.app.util.AnalyticsTracker
import jp.lorbeza.app.util.ChannelEventManager
import jp.lorbeza.app.util.TrackingCodeAppender
import jp.lorbeza.app.util.UrlLauncher
import jp.lorbeza.app.view.activity.ProgramDetailActivity
import jp.lorbeza.usecase.SessionUseCase
import jp.lorbeza.usecase.transformer.ApiException

/**
 * When scheduledTime is null, isAvailable always returns true. When it is set, it is compared
 * against the entry's schedule.
 */
class ItemTimelineViewModel(
    val timelineInfo: UITimeline.UITimelineInfo,
    private val itemFavoriteUseCase: ItemFavoriteUseCase,
    private val shopFavoriteUseCase: ShopFavoriteUseCase,
    private val scheduledTime: Long?
) : BaseObservable() {

    private val body: String? = timelineInfo.body
    private val contents: List<Any> = timelineInfo.contents

    /**
     * Exposed to bindings as BR.loading. setLoading changes it, and setWatched also calls
     * setLoading.
     */
    private var loading = false
    /**
     * Holds every favorite request subscription. Clearing it in onCleared disposes them, so their
     * callbacks no longer run.
     */
    private val disposables = CompositeDisposable()
    /**
     * One Calendar per instance, reused by isAvailable to turn the parsed schedule into
     * milliseconds.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Cleared when toggleFavorite starts and set again only by the result and error handlers, so
     * repeated taps are ignored while a request is pending.
     */
    private var actionEnabled = true
    /**
     * The item's flag takes precedence over the shop's, and the value falls back to false when
     * neither is present.
     */
    private var watched = timelineInfo.item?.watchFlg ?: timelineInfo.shop?.watchFlg ?: false
    /**
     * Falls back to the mall URL when there is no shop or the shop has no URL.
     */
    private val shopUrl: String? = timelineInfo.shop?.shopUrl ?: timelineInfo.mall.url

    fun onCleared() {
        disposables.clear()
    }

    /**
     * An item takes precedence over a shop. The label is empty when the entry has neither.
     */
    fun getTypeLabel(context: Context): String {
        return when {
            timelineInfo.item != null -> context.getString(R.string.timeline_label_item)
            timelineInfo.shop != null -> context.getString(R.string.timeline_label_store)
            else -> ""
        }
    }

    fun isLoading(): Boolean = loading
    fun getContentsList() = contents
    fun isWatched(): Boolean = watched

    /**
     * Color resource for the favorite icon. setWatched notifies BR.watchColorRes so the binding
     * picks up the change.
     */
    fun getWatchColorRes(): Int =
        if (watched) R.color.orange else R.color.colorSubBackground3


    fun getShopUrlValue(): String? = shopUrl
    /**
     * Uses the mall image only when there is no shop. A shop without an image yields null rather
     * than the mall image.
     */
    fun getImageUrl(): String? =
        if (timelineInfo.shop == null) timelineInfo.mall.imageUrl else timelineInfo.shop?.imageUrl

    fun getDisplayName(): String? = timelineInfo.shop?.name ?: timelineInfo.mall.name

    /**
     * Returns false when the schedule text cannot be parsed, or when scheduledTime is at or after
     * the schedule. For example, a schedule of 10:00 with scheduledTime 10:00 gives false, while
     * 09:59 gives true.
     */
    fun isAvailable(): Boolean {
        if (scheduledTime != null) {
            val scheduleDate = DateUtils.parse(timelineInfo.schedule, "yyyy-MM-dd HH:mm:ss")
                ?: return false
            calendar.setTime(scheduleDate)
            if (scheduledTime >= calendar.timeInMillis) return false
        }
        return true
    }

    fun hasTarget(): Boolean = timelineInfo.item != null || timelineInfo.shop != null

    /**
     * Favoriting an item takes priority over a shop, and the toggle does nothing when the entry
     * has neither.
     */
    fun toggleFavorite(context: Context) {
        if (!actionEnabled) return
        actionEnabled = false

        when {
            timelineInfo.item != null -> favoriteItem(context)
            timelineInfo.shop != null -> favoriteShop(context)
        }
    }

    /**
     * The item path flips watched before the request is sent, so the icon changes at once.
     * FavoriteRequestEvent is posted only when unfavoriting, right after subscribing, without
     * waiting for the result.
     */
    private fun favoriteItem(context: Context) {
        val itemId = timelineInfo.item?.seqExhibitId ?: return

        if (watched) {
            setWatched(false)
            disposables.add(
                itemFavoriteUseCase
                    .unfavorite(itemId)
                    .subscribe({ applyItemFavoriteResult(false, R.string.favorite_item_del_success) },
                        { handleItemFavoriteError(context, it, false, R.string.favorite_item_del_success) })
            )
            EventBus.post(FavoriteRequestEvent())
        } else {
            setWatched(true)
            disposables.add(
                itemFavoriteUseCase
                    .favorite(itemId)
                    .subscribe({ applyItemFavoriteResult(true, R.string.favorite_item_add_success) },
                        { handleItemFavoriteError(context, it, true, R.string.favorite_item_add_success) })
            )
        }
    }

    /**
     * watched was already flipped in favoriteItem, so only the model flag changes here. Tracking
     * is recorded only when an item is added.
     */
    private fun applyItemFavoriteResult(isWatched: Boolean, messageResId: Int) {
        timelineInfo.item?.watchFlg = isWatched
        EventBus.post(ShowMessageEvent(messageId = messageResId))
        actionEnabled = true

        timelineInfo.item?.seqExhibitId?.let { itemId ->
            if (isWatched) {
                AnalyticsTracker.FavoriteTrackingHelper.trackItemFavorite(itemId)
            }
        }
    }

    /**
     * Unlike the item path, watched is left unchanged until the request succeeds or fails.
     */
    private fun favoriteShop(context: Context) {
        val exhibiterId = timelineInfo.shop?.exhibiterId ?: return

        if (watched) {
            disposables.add(
                shopFavoriteUseCase
                    .unfavorite(listOf(exhibiterId))
                    .subscribe({ applyShopFavoriteResult(false, R.string.favorite_shop_del_success) },
                        { handleShopFavoriteError(context, it, false, R.string.favorite_shop_del_success) })
            )
            EventBus.post(FavoriteRequestEvent())
        } else {
            disposables.add(
                shopFavoriteUseCase
                    .favorite(exhibiterId)
                    .subscribe({ applyShopFavoriteResult(true, R.string.favorite_shop_add_success) },
                        { handleShopFavoriteError(context, it, true, R.string.favorite_shop_add_success) })
            )
        }
    }

    /**
     * Updates the model flag and the bound state together, then posts FavoriteChangedEvent as
     * well. Both adding and removing are tracked.
     */
    private fun applyShopFavoriteResult(isWatched: Boolean, messageResId: Int) {
        timelineInfo.shop?.watchFlg = isWatched
        setWatched(isWatched)
        EventBus.post(ShowMessageEvent(messageId = messageResId))
        EventBus.post(FavoriteChangedEvent())
        actionEnabled = true

        timelineInfo.shop?.exhibiterId?.let { exhibiterId ->
            if (isWatched) {
                AnalyticsTracker.FavoriteTrackingHelper.trackShopFavorite(exhibiterId)
            } else {
                AnalyticsTracker.FavoriteTrackingHelper.trackShopUnfavorite(exhibiterId)
            }
        }
    }

    /**
     * An already-exists or already-deleted error means the server is already in the requested
     * state, so it is reported as a success. A login error or any other error restores watched to
     * its value before the toggle.
     */
    private fun handleItemFavoriteError(context: Context, error: Throwable, isAdd: Boolean, messageResId: Int) {
        handleApiError(context, error,
            onExist = {
                timelineInfo.item?.watchFlg = isAdd
                EventBus.post(ShowMessageEvent(messageId = messageResId))
            },
            onDelete = {
                timelineInfo.item?.watchFlg = isAdd
                EventBus.post(ShowMessageEvent(messageId = messageResId))
            },
            onLogin = {
                setWatched(!isAdd)
                EventBus.post(DismissEvent())
            },
            onMessage = { msg ->
                setWatched(!isAdd)
                EventBus.post(ShowMessageEvent(message = msg))
            }
        )
        actionEnabled = true
    }

    /**
     * Also calls setWatched in the exist and delete cases, because the shop path did not change
     * watched before the request.
     */
    private fun handleShopFavoriteError(context: Context, error: Throwable, isAdd: Boolean, messageResId: Int) {
        handleApiError(context, error,
            onExist = {
                timelineInfo.shop?.watchFlg = isAdd
                setWatched(isAdd)
                EventBus.post(ShowMessageEvent(messageId = messageResId))
            },
            onDelete = {
                timelineInfo.shop?.watchFlg = isAdd
                setWatched(isAdd)
                EventBus.post(ShowMessageEvent(messageId = messageResId))
            },
            onLogin = {
                setWatched(!isAdd)
                EventBus.post(DismissEvent())
            },
            onMessage = { msg ->
                setWatched(!isAdd)
                EventBus.post(ShowMessageEvent(message = msg))
            }
        )
        actionEnabled = true
    }

    // Routes an API error to the callback matching its error detail; other errors show the default error message
    private fun handleApiError(
        context: Context,
        error: Throwable,
        onExist: (() -> Unit)?,
        onDelete: (() -> Unit)?,
        onLogin: (() -> Unit)?,
        onMessage: (String) -> Unit
    ) {
        // Errors that are not ApiException go to onMessage with the default error text. The caller
        // still re-enables actions afterwards.
        if (error is ApiException) {
            // errorDetail values are matched as exact strings. The item and shop variants share
            // the same callbacks.
            when (error.errorResponse.errorDetail) {
                "required_login" -> onLogin?.invoke()
                "already_exist_item", "already_exist_shop" -> onExist?.invoke()
                "already_delete_item", "already_delete_shop" -> onDelete?.invoke()
                else -> onMessage(error.errorResponse.errorMessageOrDefault(context))
            }
        } else {
            onMessage(context.getString(R.string.error))
        }
    }

    /**
     * Does nothing when the URL is null or blank. The recorded channel URL has the tracking code
     * appended when one is present; otherwise the plain shop URL is recorded.
     */
    fun openShopUrl(context: Context) {
        val shopUrl = getShopUrlValue()
        if (!shopUrl.isNullOrBlank()) {
            UrlLauncher.openUrl(context, shopUrl, trackingCode = timelineInfo.trackingCode)

            val channelUrl = timelineInfo.trackingCode?.let { TrackingCodeAppender.append(shopUrl, it) } ?: shopUrl
            ChannelEventManager.record(url = channelUrl, sourceType = SessionUseCase.SourceType.TIME_LINE)
        }
    }

    /**
     * The analytics record is built from the whole timeline entry after the detail screen is
     * started.
     */
    fun openProgramDetail(context: Context, programId: Long) {
        ProgramDetailActivity.start(context, programId, true)
        AnalyticsTracker.FavoriteTrackingHelper.trackTimelineInfo(TimelineTrackInfo.create(timelineInfo))
    }

    fun getPopupWidth(context: Context): Int {
        val screenWidth = DisplayUtils.screenWidth(context)
        // 60% of the screen width, truncated. For example, 1080 pixels gives 648.
        return (screenWidth.toFloat() * 0.6).toInt()
    }

    fun getScheduleText(context: Context): String {
        return DateUtils.formatSchedule(timelineInfo.schedule, context)
    }

    /**
     * Prefers the item name over the shop name, and returns an empty string when neither exists.
     */
    fun getItemName(): String {
        return timelineInfo.item?.name ?: timelineInfo.shop?.name ?: ""
    }

    fun setLoading(value: Boolean) {
        loading = value
        notifyPropertyChanged(BR.loading)
    }

    /**
     * Also sets loading to true, and notifies both watched and watchColorRes so the icon and its
     * color are rebound together.
     */
    fun setWatched(value: Boolean) {
        watched = value
        setLoading(true)
        notifyPropertyChanged(BR.watched)
        notifyPropertyChanged(BR.watchColorRes)
    }

}
