/*
 * Hosts a home timeline list whose adapter and loading live in an injected view model, with
 * swipe-to-refresh and pagination wired onto the list. Injection happens in onCreate, the binding
 * and view-model subscriptions are made in onCreateView, and views, event-bus subscriptions,
 * scroll tracking and the first load follow in onViewCreated. A refresh either comes from the
 * swipe gesture or is first preceded by a smooth scroll to position 0 that must settle before
 * reloading. Every subscription shares one CompositeDisposable that is cleared in onDestroyView,
 * while the view model's own resources are released only in onDestroy.
 */
package jp.lorbeza.app.view.fragment

import jp.lorbeza.app.databinding.HomeTimelineBinding

import event.DismissEvent
import event.EventBus
import event.FavoriteRequestEvent
import event.ItemCountEvent
import event.ShowMessageEvent

import extension.dpToPx
import extension.forEachVisibleItem

import preference.PreferenceService

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import jp.lorbeza.app.R
import jp.lorbeza.app.LorbezaApplication
import jp.lorbeza.app.util.AnalyticsTracker
import jp.lorbeza.app.util.TrackingUtils
import jp.lorbeza.app.util.ViewHelper
import jp.lorbeza.app.view.activity.WebViewActivity
import jp.lorbeza.app.view.home.HomeScrollable
import jp.lorbeza.app.view.recyclerview.PaginationListener
import jp.lorbeza.app.viewmodel.TimelineViewModel

class HomeTimelineFragment : Fragment(), HomeScrollable {
    @Inject lateinit var viewModel: TimelineViewModel
    @Inject lateinit var preferenceService: PreferenceService
    private val disposables = CompositeDisposable()
    private lateinit var binding: HomeTimelineBinding
    private var paginationListener: PaginationListener? = null

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Tracking fires on every call with true, so repeated true calls are tracked again each
        // time.
        if(menuVisible) {
            AnalyticsTracker.Events.trackHomeTimelineView()
            TrackingUtils.trackPage("timeline")
        }
    }

    private fun isLastItemVisible(position: Int): Boolean {
        // With any other layout manager this returns false, so scrollTo always scrolls first.
        // A target already fully shown first counts too, as a smooth scroll to it would not move.
        val layoutManager = binding.recyclerView.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            // Example: with items 0 to 5 fully on screen, scrollTo(0) finds 0 as the first
            // completely visible position and so returns true.
            return position == layoutManager.findLastVisibleItemPosition() ||
                    position == layoutManager.findFirstCompletelyVisibleItemPosition()
        }
        return false
    }

    private fun refresh() {
        // Pagination is reset before the adapter is emptied and the first page is requested again.
        paginationListener?.let { pl ->
            pl.reset()
        }
        viewModel.adapter.clear()
        viewModel.loadTimeline()
    }

    private fun bindEvents(): Boolean {
        val showMessageDisposable = EventBus.observe(ShowMessageEvent::class.java).subscribe(
            {
                // A non-blank message wins over resId; when the message is blank and resId is
                // null, nothing is shown.
                when {
                    it.message.isNullOrBlank() -> {
                        it.resId?.let {
                            ViewHelper.showSnackbar(binding.root, getString(it))
                        }
                    }
                    else -> ViewHelper.showSnackbar(binding.root, it.message!!)
                }
            }
        )
        val dismissDisposable = EventBus.observe(DismissEvent::class.java).subscribe({
            activity?.let {
                WebViewActivity.start(it)
            }
        })
        val favoriteDisposable = EventBus.observe(FavoriteRequestEvent::class.java).subscribe({
            // When not logged in, the request is dropped without any feedback.
            if (preferenceService.isLoggedIn()) {
                TimelineFavoriteDialogFragment.newInstance().show(childFragmentManager, "favorite_dialog")
            }
        })

        // Returns the result of addAll, which the caller in onViewCreated ignores.
        return disposables.addAll(showMessageDisposable, dismissDisposable, favoriteDisposable)
    }

    private fun setupRecyclerView(): RecyclerView {
        val rv = binding.recyclerView
        listScrollOffset(rv)
        val layoutManager = createSmoothScrollLayoutManager(rv.context)
        rv.layoutManager = layoutManager
        // The listener keeps this layout manager, so it must be the one installed on the list just
        // above.
        paginationListener = PaginationListener(1, layoutManager, viewModel)
        rv.addOnScrollListener(paginationListener!!)
        return rv
    }

    private fun setupSwipeRefresh(): SwipeRefreshLayout {
        val swipeRefreshLayout = binding.swipeRefreshLayout
        val swipeOffsetTop = swipeRefreshLayout.resources.getDimensionPixelSize(R.dimen.home_timeline_swipe_offset_start)
        val swipeOffsetEnd = swipeRefreshLayout.resources.getDimensionPixelSize(R.dimen.home_timeline_swipe_offset_end)
        // Passing false leaves the spinner's scale animation off while it moves between the two
        // dimension offsets.
        swipeRefreshLayout.setProgressViewOffset(false,
                swipeOffsetTop,
                swipeOffsetEnd)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary)
        swipeRefreshLayout.setOnRefreshListener {
            refresh()
        }
        return swipeRefreshLayout
    }

    private fun setupTracking() {
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Runs on every onScrolled callback, so one item can be passed to trackItem many
                // times during a single scroll.
                recyclerView.forEachVisibleItem {
                    viewModel.trackItem(it)
                }
            }
        })
    }

    private fun setupViews() {
        setupSwipeRefresh()
        setupRecyclerView()
    }

    private fun setupViewModel() {
        viewModel.adapter.clear()
        binding.viewModel = viewModel
        val helpClickDisposable = viewModel.observeHelpClick().subscribe {
             TutorialDialogFragment.newInstance().show(childFragmentManager, "tutorial_dialog")
        }
        val loadSuccessDisposable = viewModel.observeLoadSuccess().subscribe {
            // Only an emitted value of 1 triggers tracking of the items on screen at that moment.
            if(it == 1) {
                val rv = binding.recyclerView
                rv.forEachVisibleItem {
                    viewModel.trackItem(it)
                }
            }
        }
        val refreshDisposable = viewModel.observeRefresh().subscribe {
            // The reload waits for the list to reach the top; if the user drags during the scroll,
            // it is dropped.
            scrollTo(0) {
                refresh()
            }
        }
        val countDisposable = EventBus.observe(ItemCountEvent::class.java).subscribe {
            viewModel.contentVisible = it.count > 0
        }
        disposables.addAll(helpClickDisposable, loadSuccessDisposable, refreshDisposable, countDisposable)
    }

    /**
     * Runs the callback at once only when the target is already the last visible item, or already
     * the first fully visible one. Otherwise it smooth-scrolls and waits for the scroll to settle
     * before calling back.
     */
    private fun scrollTo(position:Int, callback: () -> Unit) {
        if(isLastItemVisible(position)) {
            callback.invoke()
        } else {
            // Nulls are passed because the layout manager from createSmoothScrollLayoutManager
            // ignores the view and state arguments.
            val layoutManager = binding.recyclerView.layoutManager
            layoutManager?.smoothScrollToPosition(null, null, position)
            val scrollListener = object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            // Each listener removes itself so that it fires once and pending
                            // callbacks do not pile up.
                            binding.recyclerView.removeOnScrollListener(this)
                            callback.invoke()
                        }
                        // A user drag cancels the wait, so the callback is never invoked for that
                        // call.
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            binding.recyclerView.removeOnScrollListener(this)
                        }
                    }
                }
            }
            binding.recyclerView.addOnScrollListener(scrollListener)
        }
    }

    /** create SmoothScrollLayoutManager **/
    private fun createSmoothScrollLayoutManager(context: Context): LinearLayoutManager {
        return object : LinearLayoutManager(context) {
            /**
             * LinearSmoothScroller scrolls the target into view by the shortest distance rather
             * than pinning it to a fixed edge.
             */
            override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
                val smoothScroller = LinearSmoothScroller(context)
                smoothScroller.targetPosition = position
                this.startSmoothScroll(smoothScroller)
            }
        }
    }

    /** Scrolls to the item after the header, offset 16dp from the top **/
    private fun listScrollOffset(recyclerView: RecyclerView) {
        val context = recyclerView.context
        val HEADER_POSITION = 1
        val topOffset = dpToPx(context, 16f).toInt()
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(HEADER_POSITION, topOffset)
    }

    override fun scrollToTop() {
        // Jumps at once without animation, unlike scrollTo, and triggers no refresh.
        binding.recyclerView.scrollToPosition(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must happen here because setupViewModel, reached from onCreateView, reads the
        // lateinit viewModel.
        val application = activity?.application as LorbezaApplication
        application.appComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container, binding stays uninitialized and null is returned, so
        // onViewCreated and the setup it performs do not run.
        container?.let { container ->
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home_timeline, container, false)
            // The adapter is cleared here so that a recreated view starts from an empty list
            // before onViewCreated loads again.
            setupViewModel()
            return binding.root
        }
        return null
    }

    override fun onDestroy() {
        // The view model outlives each view and is disposed only with the fragment itself.
        viewModel.disposeAll()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // This removes the pagination, tracking and any pending scrollTo listeners together.
        binding.recyclerView.clearOnScrollListeners()
        // clear rather than dispose keeps the composite usable, so subscriptions added for a
        // recreated view still take effect.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pagination listener is installed before the first load is requested at the end of
        // this method.
        setupViews()
        bindEvents()
        setupTracking()
        viewModel.loadTimeline()
    }
}
