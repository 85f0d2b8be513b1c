/*
 * View model for a paged timeline screen: it loads pages through the timeline use case, feeds each
 * result into the adapter it owns, and drives data-bound flags for the progress, reload, empty and
 * content states. Page 1 resets the screen state, posts a delay event, and records the last update
 * and schedule times before emitting on the load-success stream. Later pages use a loading footer
 * created before the request and passed back to the adapter afterwards. Help clicks and refreshes
 * are only relayed as streams for the view to observe.
 */
package jp.lorbeza.app.viewmodel

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import event.DelayEvent
import event.EventBus
import utils.DateUtils
import preference.PreferenceService
import android.content.Context
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import jp.lorbeza.app.BR
import jp.lorbeza.app.R
import jp.lorbeza.app.data.TimelineTrackInfo
import jp.lorbeza.app.data.UITimeline
import jp.lorbeza.app.usecase.ItemFavoriteUseCase
import jp.lorbeza.app.usecase.ShopFavoriteUseCase
import jp.lorbeza.app.usecase.TimelineUseCase
import jp.lorbeza.app.util.AnalyticsTracker
import jp.lorbeza.app.view.adapter.TimelineAdapter
import jp.lorbeza.app.view.recyclerview.LoadingFooter
import jp.lorbeza.usecase.transformer.ApiException

class TimelineViewModel(
    private val timelineUseCase: TimelineUseCase,
    itemFavoriteUseCase: ItemFavoriteUseCase,
    shopFavoriteUseCase: ShopFavoriteUseCase,
    private val preferenceService: PreferenceService,
    private val appContext: Context
) : BaseObservable(), TimelinePager {
    /**
     * Read from preferences on every access, so the adapter gets the value stored at the moment
     * page 1 finishes.
     */
    private val lastUpdateTime: Long?
        get() = preferenceService.getLastUpdateTime()
    /**
     * Replaced on each later-page load, so overlapping page loads all update the most recent
     * footer.
     */
    private var loadMoreItem: LoadingFooter? = null
    /**
     * Each bindable setter stores the value and then notifies the binding, even when the value is
     * unchanged.
     */
    @Bindable
    var loading: Boolean = false
        set(loading) {
            field = loading
            notifyPropertyChanged(BR.loading)
        }
    @Bindable
    var empty: Boolean = false
        set(empty) {
            field = empty
            notifyPropertyChanged(BR.empty)
        }
    @Bindable
    var reloadVisible: Boolean = false
        set(reloadVisible) {
            field = reloadVisible
            notifyPropertyChanged(BR.reloadVisible)
        }
    @Bindable
    var contentVisible: Boolean = false
        set(contentVisible) {
            field = contentVisible
            notifyPropertyChanged(BR.contentVisible)
        }
    @Bindable
    var progressVisible: Boolean = false
        set(progressVisible) {
            field = progressVisible
            notifyPropertyChanged(BR.progressVisible)
        }
    @Bindable
    var snackbarVisible: Boolean = false
        set(snackbarVisible) {
            field = snackbarVisible
            notifyPropertyChanged(BR.snackbarVisible)
        }
    @Bindable
    var message: String = ""
        set(message) {
            field = message
            notifyPropertyChanged(BR.message)
        }
    private val helpClickSubject = PublishSubject.create<Unit>()
    private val loadSuccessSubject = PublishSubject.create<Int>()
    private val refreshSubject = PublishSubject.create<Unit>()
    private val disposables = CompositeDisposable()
    /**
     * The adapter receives this object as its TimelinePager, so paging requests from the list come
     * back through loadPage.
     */
    val adapter = TimelineAdapter(appContext, this, itemFavoriteUseCase, shopFavoriteUseCase)
    fun loadTimeline(page: Int = 1) {
        if (page == 1) {
            // With the default argument this shows reload and hides content until a result
            // arrives; applyTimeline then calls updateState(false) to reverse it.
            updateState()
        } else {
            loadMoreItem = adapter.createFooter(page)
        }
        val single = timelineUseCase.load(page)
        // A failure on a page after the first changes no state here.
        disposables.add(single.subscribe({ timeline: UITimeline -> applyTimeline(timeline, page) }) { error: Throwable -> applyError(error, page) })
    }

    fun observeLoadSuccess(): Observable<Int> {
        return loadSuccessSubject.hide()
    }

    private fun applyTimeline(timeline: UITimeline, page: Int?) {
        adapter.setItems(timeline.timeLines)
        if (page != null && page == 1) {
            EventBus.post(DelayEvent())
            updateState(false)
            adapter.setLastUpdateTime(lastUpdateTime)
            saveSchedule(timeline.timeLines)
            loadSuccessSubject.onNext(page)
            // Runs after updateState(false), so an empty first page switches from content to the
            // empty view.
            updateEmptyState(timeline.timeLines.isEmpty())
        } else {
            adapter.updateFooter(loadMoreItem)
        }
    }

    // Stores the schedule time of the newest timeline entry
    private fun saveSchedule(items: List<UITimeline.UITimelineInfo>) {
        // An empty list or a schedule that does not parse leaves the stored schedule time
        // unchanged.
        if (!items.isEmpty()) {
            val schedule = items[0].schedule
            val scheduleDate = DateUtils.parse(schedule, "yyyy-MM-dd HH:mm:ss")
            if (scheduleDate != null) {
                preferenceService.setScheduleTime(scheduleDate.getTime())
            }
        }
    }

    private fun applyError(error: Throwable, page: Int) {
        if (page == 1) {
            progressVisible = false
            loading = false
            // Uses the generic error string when the error is not an ApiException or yields no
            // message.
            message =
                (error as? ApiException)?.errorResponse()?.errorMessageOrDefault(appContext) ?: appContext.getString(
                    R.string.error
                )
            reloadVisible = true
            contentVisible = false
        }
    }

    fun updateState(isAbnormal: Boolean = true) {
        progressVisible = false
        loading = false
        empty = false
        reloadVisible = isAbnormal
        contentVisible = !isAbnormal
    }

    private fun updateEmptyState(isEmpty: Boolean) {
        empty = isEmpty
        contentVisible = !isEmpty
    }

    fun observeHelpClick(): Observable<Unit> {
            return helpClickSubject.hide()
        }

    fun clickHelp() {
        helpClickSubject.onNext(Unit)
    }

    fun refresh() {
        refreshSubject.onNext(Unit)
    }

    fun reload() {
        // Always restarts from page 1, which resets the state first.
        loadTimeline()
    }

    fun observeRefresh(): Observable<Unit> {
        return refreshSubject.hide()
    }

    // Sends the tracking event for an item only once
    fun trackItem(position: Int) {
        // Gives null for a position out of range or a row that is not a UITimelineInfo, and then
        // nothing is tracked.
        val uiTimelineInfo = adapter.getItems().getOrNull(position) as? UITimeline.UITimelineInfo

        if (uiTimelineInfo != null && !uiTimelineInfo.isTracking) {
            // The flag lives on the item object, so the same item stays marked until the adapter's
            // items are replaced.
            uiTimelineInfo.isTracking = true
            val trackInfo = TimelineTrackInfo.create(uiTimelineInfo)
            AnalyticsTracker.Events.trackTimelineItem(trackInfo)
        }
    }

    override fun loadPage(page: Int) {
        loadTimeline(page)
    }

    fun disposeAll() {
        // Once disposed, the composite also disposes any subscription added later, so loads after
        // this call deliver nothing.
        disposables.dispose()
    }
}
