/*
 * Builds the rows of the home main tab's RecyclerView from many home sections that arrive
 * separately, and maps each row to a view holder. Data comes in through the set and append methods
 * or through updateFromResponse, which sends each payload by type into one nullable field per
 * section. build() puts those fields together in a fixed page order on an IO thread, diffs the
 * result against the shown dataSet and applies it on the main thread. Most Compose view holders
 * draw from homeUiState state holders given at creation, so their row mostly picks the view type
 * and position. Clicks, beacons, paging and navigation go to abstract methods that a subclass
 * implements, and clear() resets every field and the shown list.
 */
package jp.lorbeza.app.view.home.tabs.main

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.data.RemoteConfigProvider
import app.home.HomeStateStore
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import jp.lorbeza.app.util.AnalyticsTracker
import jp.lorbeza.app.view.activity.WebViewActivity
import jp.lorbeza.app.view.home.tabs.main.NextViewHolder.HomeNext
import jp.lorbeza.app.view.home.tabs.main.compose.topFeatureKeyword.TopFeatureKeywordComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topRebuyRecommend.TopRebuyRecommendComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topShopRecommend.TopShopRecommendComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topViewHistory.TopViewHistoryComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topViewHistoryRecommend.TopViewHistoryRecommendComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topItemRecommend.TopItemRecommendComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topItemRecommend.TopItemRecommendTitleComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topMakerRecommendBanner.TopMakerRecommendBannerComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topShopRecommendBanner.TopShopRecommendBannerComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topCarouselBanner.TopCarouselBannerComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topFlagship.TopFlagshipComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topNotification.TopNotificationComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topLoginUserPoint.TopLoginUserPointComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topNotLoginUserInfo.TopNotLoginUserInfoComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topShopIntro.TopShopIntroComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topPointRally.TopPointRallyComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topSquareBanner.TopSquareBannerComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.top24HourLimitedSale.Top24HourLimitedSaleComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topPontaPassPrice.TopPontaPassPriceComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topPontapassPointUpSelect.TopPontapassPointUpSelectViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topFurusatoBanner.TopFurusatoBannerComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topCouponBanner.TopCouponBannerComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topFurusatoRecommend.TopFurusatoRecommendComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topCouponRecommend.TopCouponRecommendComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topRealTimeRanking.TopRealTimeRankingComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topFindByCategory.TopFindByCategoryComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topCategoryRecommend.TopCategoryRecommendComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topRelatedService.TopRelatedServiceComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topCriteoRecommend.TopCriteoRecommendComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topCriteoBanner.TopCriteoBannerComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.compose.topConceptBanner.TopConceptBannerComposeViewHolder
import jp.lorbeza.app.view.home.tabs.main.v6.V6ConceptBannerViewHolder
import jp.lorbeza.app.view.home.tabs.main.v6.V6HomeLiveTvViewHolder
import jp.lorbeza.app.view.home.tabs.main.v6.V6HomeUserViewHolder
import jp.lorbeza.app.view.home.tabs.main.v6.V6RelatedShopsGridViewHolder
import jp.lorbeza.app.view.home.tabs.main.v6.KeepPointViewHolder
import jp.lorbeza.app.view.home.tabs.main.v6.PickUpItemViewHolder
import jp.lorbeza.app.view.home.tabs.main.v6.RecommendedCampaignViewHolder
import jp.lorbeza.app.view.itemdetail.ItemDetailWebViewActivity
import jp.lorbeza.service.model.PromotionFurusato
import jp.lorbeza.service.model.RemoteConfig
import jp.lorbeza.usecase.data.ApiResponse
import jp.lorbeza.usecase.data.AuExclusivePriceList
import jp.lorbeza.usecase.data.CategoryRecommendList
import jp.lorbeza.usecase.data.ConceptFloatingBannerInfo
import jp.lorbeza.usecase.data.Coupon
import jp.lorbeza.usecase.data.CriteoHomeData
import jp.lorbeza.usecase.data.DailySaleList
import jp.lorbeza.usecase.data.ErrorPointRally
import jp.lorbeza.usecase.data.ErrorTopUserData
import jp.lorbeza.usecase.data.Feature
import jp.lorbeza.usecase.data.FeatureKeyWord0
import jp.lorbeza.usecase.data.FeatureKeyWord1
import jp.lorbeza.usecase.data.FeatureList
import jp.lorbeza.usecase.data.FurusatoBanners
import jp.lorbeza.usecase.data.HistoryList
import jp.lorbeza.usecase.data.HistoryRecommendList
import jp.lorbeza.usecase.data.HomeFreeCell
import jp.lorbeza.usecase.data.HomeKoto
import jp.lorbeza.usecase.data.HorizonScrollList
import jp.lorbeza.usecase.data.ListItem
import jp.lorbeza.usecase.data.LiveFeature
import jp.lorbeza.usecase.data.Notices
import jp.lorbeza.usecase.data.PlatinumMatchAds
import jp.lorbeza.usecase.data.PointRally
import jp.lorbeza.usecase.data.PontapassPointUpSelectList
import jp.lorbeza.usecase.data.PromotionBanner
import jp.lorbeza.usecase.data.PromotionCarouselList
import jp.lorbeza.usecase.data.PromotionTab
import jp.lorbeza.usecase.data.ReBuyRecommends
import jp.lorbeza.usecase.data.RealTimeRankingList
import jp.lorbeza.usecase.data.RecommendCoupons
import jp.lorbeza.usecase.data.RecommendPrShops
import jp.lorbeza.usecase.data.RouletteTicketInfo
import jp.lorbeza.usecase.data.ShopList
import jp.lorbeza.usecase.data.TargetingAds
import jp.lorbeza.usecase.data.TopLoginUserData
import jp.lorbeza.usecase.data.TopUserData
import jp.lorbeza.usecase.data.UIPointRally
import jp.lorbeza.usecase.data.V6UIPromotionCategories

/**
 * remoteConfig is read once here, to fetch homeCriteo. homeUiState is kept because view holders
 * are created against its state holders, and some binds and clicks read their current values.
 */
abstract class MainTabAdapter(
    remoteConfig: RemoteConfigProvider,
    private val homeUiState: HomeStateStore
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Handle of the last build() calculation. build() disposes it before starting a new one, so an
     * older, slower diff is never dispatched over a newer list. clear() disposes it so a pending
     * result cannot fill the list again after a reset.
     */
    private var disposable: Disposable = Disposables.empty()
    /**
     * Read once at construction, so later remote config changes are not seen by this adapter
     * instance. It is passed unchanged to the recommended campaign and pick-up item holders.
     */
    private val homeCriteo = remoteConfig.getHomeCriteo()

    private val compositeDisposable = CompositeDisposable()
    /**
     * Rows currently shown, in display order. getItemCount, getItemViewType, binding and every
     * click listener index into it. It is replaced, not changed in place: build() swaps in a new
     * list on the main thread, removeNext() swaps in a copy without the footer, and clear()
     * empties it.
     */
    private var dataSet = listOf<Any>()
    /**
     * Cache of the latest accepted payload for each section; a null field means build() leaves
     * that section out. Setters that reject empty input keep the earlier value, so among the shown
     * methods only clear() nulls these fields.
     */
    private var promotionBanner: PromotionBanner? = null
    private var notices: Notices? = null
    private var recommendCoupons: RecommendCoupons? = null
    private var recommendPrShops: RecommendPrShops? = null
    private var categoryRecommendList: CategoryRecommendList? = null
    private var promotionFurusato: PromotionFurusato? = null
    /**
     * Paging footer row. When it is non-null, build() appends it as the last row, and binding that
     * row starts the next page load. updateFromResponse sets it from the response page, or nulls
     * it when the page is -1.
     */
    private var homeNext: HomeNext? = null
    private var coupon: Coupon? = null
    private var shopList: ShopList? = null
    private var promotionCarouselList: PromotionCarouselList? = null
    private var topUserData: TopUserData? = null
    private var topLoginUserData: TopLoginUserData? = null
    private var auExclusivePriceList: AuExclusivePriceList? = null
    private var dailySaleList: DailySaleList? = null
    private var pontapassPointUpSelectList: PontapassPointUpSelectList? = null
    private var homeKoto: HomeKoto? = null
    private var homeFreeCell: HomeFreeCell? = null
    private var furusatoBanners: FurusatoBanners? = null
    /**
     * Filled from TopUserData.pointData or TopLoginUserData.topUserData.pointData by their
     * setters, or set directly by applyItem when a KeepPointData arrives alone; the last write
     * wins.
     */
    private var keepPointData: TopUserData.KeepPointData? = null
    private var rouletteTicketInfo: RouletteTicketInfo? = null
    private var liveFeature: LiveFeature? = null
    private var uiPointRally: UIPointRally? = null
    private var historyList: HistoryList? = null
    private var historyRecommendList: HistoryRecommendList? = null
    private var realTimeRankingList: RealTimeRankingList? = null
    private var serviceTab: PromotionTab.ServiceTab? = null
    private var categoryTab: PromotionTab.CategoryTab? = null
    private var v6Categories: V6UIPromotionCategories? = null
    private var targetingAds: TargetingAds? = null
    private var reBuyRecommends: ReBuyRecommends? = null
    private var criteoHomeData: CriteoHomeData? = null
    /**
     * These model objects also carry the view and click beacon flags that the bind and create
     * callbacks change. Their once-only beacon state therefore lasts as long as the stored
     * instance, and a fresh instance starts unsent.
     */
    private var pickUpItem: CriteoHomeData.PickUpItem? = null
    private var recommendedCampaign: CriteoHomeData.RecommendedCampaign? = null
    private var conceptFloatingBannerInfo: ConceptFloatingBannerInfo? = null
    private var topConceptBanner: RemoteConfig.TopConceptBanner? = null
    private var flagshipBanners: RemoteConfig.FlagshipBanners? = null

    /**
     * Abstract hooks. The subclass supplies navigation, tracking and loading; this adapter decides
     * which hook a row or click calls and with which arguments.
     */
    abstract fun onLiveTvSelected(autoPlayEnabled: Boolean)
    abstract fun onLiveTvAutoPlayChanged(isChecked: Boolean)
    abstract fun onLoginUserLoaded(topLoginUserData: TopLoginUserData)

    abstract fun openPointLink(pointLink: String)
    abstract fun openUserLink(detailUrl: String)
    abstract fun openRegisterFlow(url: String)
    abstract fun openTermsLink()
    abstract fun onKeywordLinkClick(linkUrl: String)
    abstract fun onItemRecommendClick(item: ListItem, position: Int)
    abstract fun openSmartPremiumLink(url: String)
    abstract fun onHistoryMoreClick()

    abstract fun onNotificationTap(link: String)
    abstract fun onFlagshipClick(link: String, id: Long?)
    abstract fun onCarouselBannerClick(feature: Feature, position: Int)
    abstract fun onFeatureClick(feature: Feature, position: Int)
    abstract fun onLoginTextClick(text: String?)

    /**
     * loginRequired, indexAppCode and trackingTag default to false and null. onCreateViewHolder
     * sets them per section: for example, daily sale clicks pass loginRequired true,
     * "app:timesale_index" and "home_dailysale".
     */
    abstract fun clickItem(item: ListItem, title: String, position: Int, loginRequired: Boolean = false, indexAppCode: String? = null, trackingTag: String? = null)
    abstract fun onRankingItemClick(product: ListItem, position: Int, trackingTag: String)
    abstract fun onRankingTitleClick(title: String, categoryId: Int)
    abstract fun onRankingMoreClick()
    abstract fun onNoticesMore()
    abstract fun onRecommendCouponsMore()
    abstract fun onRecommendCouponItemClick(coupon: RecommendCoupons.Item, position: Int)
    abstract fun onShopRecommendBannerClick(banner: RecommendPrShops.Banner, position: Int)
    abstract fun sendViewBeacon(url: String)
    abstract fun onSeeMoreClick(url: String)
    abstract fun onTargetingBannerClick(banner: TargetingAds.Banner, title: String, position: Int)
    abstract fun onCouponClick(coupon: Coupon.CouponInfo)
    abstract fun onFurusatoFeatureClick(viewItem: Feature, homeFurusato: String, position: Int)
    abstract fun onFurusatoMoreClick()
    abstract fun onFurusatoSeeMore(featureSeemoreUrl: String, homeFurusato: String)
    abstract fun onLiveNoticeClick(item: LiveFeature.LiveNotice, position: Int)
    abstract fun onLiveClick(tracking: Boolean, item: LiveFeature.Live, position: Int)
    abstract fun onDailySaleLinkClick(url: String)
    abstract fun onFurusatoBannerClick(url: String, position: Int)
    abstract fun onAuPriceLink(url: String)
    abstract fun openPontapassPointUpSelect(url: String)
    abstract fun openHomeKotoLink(url: String)
    abstract fun onNotLoginClick()
    abstract fun openCouponBanner(linkUrl: String)
    abstract fun onConceptBannerAttached()
    abstract fun onConceptBannerDetached()
    abstract fun onPointRallyOpen()
    abstract fun openPointRallyButton(buttonUrl: String)
    abstract fun onPointRallyInfoClick()

    /**
     * Called from clear() after every section field is nulled, while homeNext and dataSet still
     * hold their old values.
     */
    abstract fun onDataCleared()

    abstract fun onUserErrorRetry()

    abstract fun onPointRallyRetry()

    /**
     * Called from the point rally row's open action with the current homeUiState value. onError
     * comes from the view holder, so the subclass can report a failed load back to it.
     */
    abstract fun loadPointRally(uiPointRally: UIPointRally, onError: () -> Unit)
    abstract fun onLiveTvBannerClick(liveId: Long, lpUrl: String, lpDisplay: Boolean)
    abstract fun openPointRallyDetail(detailUrl: String)
    /**
     * Called at once from setCriteoHomeData, so inside updateFromResponse it runs before build()
     * puts together the new rows.
     */
    abstract fun onCriteoHomeDataChanged(criteoHomeData: CriteoHomeData)
    abstract fun onConceptBannerUpdated(conceptFloatingBannerInfo: ConceptFloatingBannerInfo)

    fun setPromotionFurusatoData(ui: PromotionFurusato) {
        promotionFurusato = ui
    }

    fun setNotices(ui: Notices) {
        notices = ui
    }

    fun setRecommendCoupons(ui: RecommendCoupons) {
        recommendCoupons = ui
    }

    fun setRecommendPrShops(ui: RecommendPrShops) {
        recommendPrShops = ui
    }

    /**
     * Stores the page to request next, not the page just loaded. For example, page 2 with
     * excludeExhibitId null becomes HomeNext(3, null, false). The false loading flag lets
     * onBindViewHolder fire onNextViewBound once for this new footer.
     */
    fun setHomeNext(page: Int, excludeExhibitId: String?) {
        homeNext = HomeNext(page + 1, excludeExhibitId, false)
    }

    fun setCoupon(couponUI: Coupon) {
        coupon = couponUI
    }

    fun setShopList(ui: ShopList) {
        shopList = ui
    }

    fun setPromotionCarouselList(ui: PromotionCarouselList) {
        promotionCarouselList = ui
    }

    /**
     * auCorpUser users are ignored: neither topUserData nor keepPointData changes, so any earlier
     * value stays. Otherwise the user row and the point row both come from this one payload.
     */
    fun setTopUserData(ui: TopUserData) {
        if (!ui.auCorpUser) {
            topUserData = ui
            keepPointData = ui.pointData
        }
    }

    /**
     * Same auCorpUser filter as setTopUserData, checked on the nested topUserData.
     * onLoginUserLoaded is called only for accepted data, and before any build() uses it.
     */
    fun setTopLoginUserData(ui: TopLoginUserData) {
        if (!ui.topUserData.auCorpUser) {
            topLoginUserData = ui
            keepPointData = ui.topUserData.pointData
            onLoginUserLoaded(ui)
        }
    }

    fun setRouletteTicketInfo(ui: RouletteTicketInfo) {
        rouletteTicketInfo = ui
    }

    fun setAuExclusivePriceList(ui: AuExclusivePriceList) {
        auExclusivePriceList = ui
    }

    fun setDailySaleList(ui: DailySaleList) {
        dailySaleList = ui
    }

    fun setPontapassPointUpSelectList(ui: PontapassPointUpSelectList) {
        pontapassPointUpSelectList = ui
    }

    /**
     * An update with null or empty homeKotoInfo is dropped instead of clearing the section, so a
     * HomeKoto stored earlier stays.
     */
    fun setHomeKoto(ui: HomeKoto) {
        if (!ui.homeKotoInfo.isNullOrEmpty()) {
            homeKoto = ui
        }
    }

    fun setHomeFreeCell(ui: HomeFreeCell) {
        homeFreeCell = ui
    }

    fun setFurusatoBanners(ui: FurusatoBanners) {
        furusatoBanners = ui
    }

    fun setLiveFeature(ui: LiveFeature) {
        liveFeature = ui
    }

    /**
     * A NO_OPEN status is dropped and the earlier value kept. Any other status is stored,
     * including values that applyItem sends here from its ErrorPointRally branch, and
     * getItemViewType later turns it into view type 6 or 7.
     */
    fun setUIPointRally(ui: UIPointRally) {
        if (ui.status != PointRally.Status.NO_OPEN) {
            uiPointRally = ui
        }
    }

    /**
     * Empty history is ignored, so the history row goes away only after clear().
     */
    fun setHistoryList(ui: HistoryList) {
        if (!ui.isEmpty()) {
            historyList = ui
        }
    }

    fun setRealTimeRankingList(ui: RealTimeRankingList) {
        realTimeRankingList = ui
    }

    fun setHistoryRecommendList(ui: HistoryRecommendList) {
        historyRecommendList = ui
    }

    fun setServiceTab(ui: PromotionTab.ServiceTab) {
        serviceTab = ui
    }

    fun setCategoryTab(ui: PromotionTab.CategoryTab) {
        categoryTab = ui
    }

    fun setV6Categories(ui: V6UIPromotionCategories) {
        v6Categories = ui
    }

    /**
     * Appends pages of category recommendations instead of replacing them. With 2 item lists
     * stored and a payload of 3, the field becomes a new CategoryRecommendList of 5, old lists
     * first. When nothing or an empty list is stored, the payload replaces it as it is.
     */
    fun appendCategoryRecommendList(ui: CategoryRecommendList) {
        val categoryRecommendListValue = categoryRecommendList
        categoryRecommendList = if (categoryRecommendListValue == null || categoryRecommendListValue.isEmpty()) {
            ui
        } else {
            val oldItems = categoryRecommendList?.itemLists ?: emptyList()
            // Old lists stay in front, so the item-list view types 1000, 1001 and so on stay on
            // the same lists across appends, and new lists take the next numbers.
            val items = oldItems + ui.itemLists
            CategoryRecommendList(items)
        }
    }

    /**
     * Null or empty banners keep the earlier targetingAds. build() then adds the stored value
     * without checking it again.
     */
    fun setTargetingAds(ui: TargetingAds) {
        if (!ui.banner.isNullOrEmpty()) {
            targetingAds = ui
        }
    }

    /**
     * An empty payload keeps the earlier value, the same as setHistoryList.
     */
    fun setReBuyRecommends(ui: ReBuyRecommends) {
        if (!ui.isEmpty()) {
            reBuyRecommends = ui
        }
    }

    /**
     * Stores the data and tells the subclass at once. The square banner callbacks in
     * onCreateViewHolder read criteoHomeData.placements.squareBanner at click or view time, so
     * they use whatever was stored last.
     */
    fun setCriteoHomeData(criteoHomeData: CriteoHomeData) {
        this.criteoHomeData = criteoHomeData
        onCriteoHomeDataChanged(criteoHomeData)
    }

    fun setPickUpItem(pickUpItem: CriteoHomeData.PickUpItem) {
        this.pickUpItem = pickUpItem
    }

    fun setRecommendedCampaign(recommendedCampaign: CriteoHomeData.RecommendedCampaign) {
        this.recommendedCampaign = recommendedCampaign
    }

    /**
     * Stores the info and tells the subclass at once. build() adds this object as a row whenever
     * it is non-null, where it maps to view type 38.
     */
    fun setConceptFloatingBannerInfo(conceptFloatingBannerInfo: ConceptFloatingBannerInfo) {
        this.conceptFloatingBannerInfo = conceptFloatingBannerInfo
        this.onConceptBannerUpdated(conceptFloatingBannerInfo)
    }

    fun setTopConceptBanner(conceptBanner: RemoteConfig.TopConceptBanner) {
        this.topConceptBanner = conceptBanner
    }

    fun setFlagshipBanners(flagshipBanners: RemoteConfig.FlagshipBanners) {
        this.flagshipBanners = flagshipBanners
    }

    /**
     * Counts stored item lists, not products: 0 before anything is appended and after clear().
     */
    fun categoryRecommendItemCount(): Int {
        return categoryRecommendList?.itemLists?.size ?: 0
    }

    /**
     * Reflects the list last applied on the main thread. It can still return true just after data
     * is set, until build()'s result arrives.
     */
    fun isDataEmpty(): Boolean {
        return dataSet.isEmpty()
    }

    /**
     * Entry point for one API result. A list body is walked element by element: nested ApiResponse
     * values go back into this method, and anything else goes to applyItem. Each nested call also
     * runs its own paging update and build(), so a list holding two nested responses starts three
     * builds. build() disposes unfinished earlier ones, and the outer response's page decides the
     * final homeNext.
     */
    fun updateFromResponse(response: ApiResponse<*>) {
        if (response.body is List<*>) {
            (response.body as List<*>).forEach { data ->
                when (data) {
                    is ApiResponse<*> -> updateFromResponse(data)
                    else -> applyItem(data)
                }
            }
        } else {
            applyItem(response.body)
        }
        // -1 means there is no further page, so homeNext is cleared and build() drops the footer.
        // Any other value, such as 4, schedules page 5 through setHomeNext.
        if (response.page != -1) {
            setHomeNext(response.page, response.excludeExhibitId)
        } else {
            homeNext = null
        }
        // Rebuilds after every response, including one that only wrote PlatinumMatchAds into
        // homeUiState.
        build()
    }

    /**
     * Sends one payload to its section by runtime type. Kotlin's when takes the first matching
     * branch, so branch order decides where a value that fits several types goes. Values of any
     * other type, and null, match no branch and are ignored.
     */
    private fun applyItem(data: Any?) {
        // PlatinumMatchAds is written straight to homeUiState and never stored in a field, so
        // build() adds no row for it.
        when (data) {
            is TopUserData.KeepPointData -> keepPointData = data
            is PromotionBanner -> setPromotionBanner(data)
            is TopUserData -> setTopUserData(data)
            is TopLoginUserData -> setTopLoginUserData(data)
            is RouletteTicketInfo -> setRouletteTicketInfo(data)
            is FurusatoBanners -> setFurusatoBanners(data)
            is Coupon -> setCoupon(data)
            is ShopList -> setShopList(data)
            is PromotionCarouselList -> setPromotionCarouselList(data)
            is PlatinumMatchAds -> homeUiState.platinumMatchAdsMutable.value = data
            is HomeFreeCell -> setHomeFreeCell(data)
            is DailySaleList -> setDailySaleList(data)
            is PontapassPointUpSelectList -> setPontapassPointUpSelectList(data)
            is HomeKoto -> setHomeKoto(data)
            is AuExclusivePriceList -> setAuExclusivePriceList(data)
            is HistoryRecommendList -> setHistoryRecommendList(data)
            is HistoryList -> setHistoryList(data)
            is RealTimeRankingList -> setRealTimeRankingList(data)
            is PromotionTab.ServiceTab -> setServiceTab(data)
            is PromotionTab.CategoryTab -> setCategoryTab(data)
            is V6UIPromotionCategories -> setV6Categories(data)
            is UIPointRally -> setUIPointRally(data)
            is ErrorPointRally -> setUIPointRally(data)
            is LiveFeature -> setLiveFeature(data)
            is Notices -> setNotices(data)
            is PromotionFurusato -> setPromotionFurusatoData(data)
            is RecommendCoupons -> setRecommendCoupons(data)
            is RecommendPrShops -> setRecommendPrShops(data)
            is CategoryRecommendList -> appendCategoryRecommendList(data)
            is TargetingAds -> setTargetingAds(data)
            is ReBuyRecommends -> setReBuyRecommends(data)
            is CriteoHomeData -> setCriteoHomeData(data)
            is CriteoHomeData.PickUpItem -> setPickUpItem(data)
            is CriteoHomeData.RecommendedCampaign -> setRecommendedCampaign(data)
            is ConceptFloatingBannerInfo -> setConceptFloatingBannerInfo(data)
            is RemoteConfig.TopConceptBanner -> setTopConceptBanner(data)
            is RemoteConfig.FlagshipBanners -> setFlagshipBanners(data)
        }
    }

    /**
     * Public, so a caller can set the carousel directly. build() shows it only when it is not
     * isEmpty, and only after the next build() call.
     */
    fun setPromotionBanner(promotionBanner: PromotionBanner) {
        this.promotionBanner = promotionBanner
    }

    /**
     * Recomputes the whole row list from the cached sections. The lambda runs on an IO thread: it
     * collects rows in a fixed display order, diffs them against dataSet and emits both, and the
     * main-thread subscriber installs them. The public setters do not rebuild, so callers run this
     * after changing sections through them.
     */
    fun build() {
        // Cancels an earlier calculation that is still running, so its result is never dispatched.
        // The first call simply disposes the initial empty handle.
        if (!disposable.isDisposed) {
            disposable.dispose()
        }

        // The DiffResult and the new list travel together, so the subscriber applies exactly the
        // list the diff was computed for.
        val single: Single<Pair<DiffUtil.DiffResult, List<Any>>> = Single.create { emitter ->
            val dataset: MutableList<Any> = mutableListOf()


            // A logged-out user row goes first. An ErrorTopUserData is replaced by a UserError
            // placeholder, which maps to the retry holder, type 5.
            topUserData?.let { userData ->
                if (!userData.isLogin) {
                    topUserData?.let { data ->
                        if (data is ErrorTopUserData) {
                            dataset.add(UserError())
                        } else {
                            dataset.add(data)
                        }
                    }
                }
            }

            // The point row follows the user row when its data is not empty.
            keepPointData?.let {
                if(!it.isEmpty) dataset.add(it)
            }

            promotionBanner?.let {
                if (!it.isEmpty) {
                    dataset.add(it)
                }
            }

            // Flagship banners with no items add no row.
            flagshipBanners?.let {
                if (it.items.isNotEmpty()) {
                    dataset.add(it)
                }
            }

            notices?.let {
                if (!it.isEmpty) {
                    dataset.add(it)
                }
            }

            // True only when topUserData exists and is logged out. With no topUserData at all, the
            // elvis gives true, the test is false, and these early rows are left out.
            if (!(topUserData?.isLogin ?: true)) {
                homeKoto?.let {
                    dataset.add(it)
                }
            }

            // Same logged-out test. It places the campaign near the top only for a known
            // logged-out user.
            if (!(topUserData?.isLogin ?: true)) {
                recommendedCampaign?.let {
                    dataset.add(it)
                }
            }

            furusatoBanners?.let {
                if (it.banners?.isNotEmpty() == true) {
                    dataset.add(it)
                }
            }

            historyRecommendList?.let {
                if (!it.isEmpty()) {
                    dataset.add(it)
                }
            }

            // Adds the campaign here when the logged-out block above did not. A non-null
            // recommendedCampaign therefore appears exactly once: near the top for logged-out
            // users, after the history recommendations otherwise.
            if (dataset.indexOfFirst { it is CriteoHomeData.RecommendedCampaign } == -1) {
                recommendedCampaign?.let {
                    dataset.add(it)
                }
            }

            // Each coupon becomes its own row, view type 17. The Coupon wrapper itself is never
            // added.
            coupon?.let {
                if (!it.isEmpty) {
                    it.coupons.forEach { couponInfo ->
                        dataset.add(couponInfo)
                    }
                }
            }

            // A logged-in topUserData goes here, after the coupons, not at the top. The elvis
            // false means it is left out when topUserData is missing.
            if (topUserData?.isLogin ?: false) {
                topUserData?.let { data ->
                    if (data is ErrorTopUserData) {
                        dataset.add(UserError())
                    } else {
                        dataset.add(data)
                    }
                }
            }

            // The login payload row. A nested ErrorTopUserData turns it into a UserError
            // placeholder instead.
            topLoginUserData?.let {
                if (it.topUserData is ErrorTopUserData) {
                    dataset.add(UserError())
                } else {
                    dataset.add(it)
                }
            }

            // Only the inner ticketInfo is added, and only when it is non-null.
            rouletteTicketInfo?.ticketInfo?.let {
                dataset.add(it)
            }

            conceptFloatingBannerInfo?.let {
                dataset.add(it)
            }

            // Position for a logged-in homeKoto, keyed on topLoginUserData rather than
            // topUserData. It lands after the concept banner info row.
            if (topLoginUserData?.topUserData?.isLogin == true) {
                homeKoto?.let {
                    dataset.add(it)
                }
            }

            promotionCarouselList?.let {
                if (!it.isEmpty) {
                    dataset.add(it)
                }
            }

            shopList?.let {
                if (!it.isEmpty) {
                    dataset.add(it)
                }
            }

            reBuyRecommends?.let {
                if (!it.isEmpty()) {
                    dataset.add(it)
                }
            }

            historyList?.let {
                if (!it.isEmpty()) {
                    dataset.add(it)
                }
            }


            pontapassPointUpSelectList?.let {
                if (!it.isEmpty()) {
                    dataset.add(it)
                }
            }

            realTimeRankingList?.let {
                if (!it.isEmpty()) {
                    dataset.add(it)
                }
            }

            // The category tab needs at least one subcategory. serviceTab, v6Categories,
            // pickUpItem, targetingAds and uiPointRally below are added whenever they are
            // non-null.
            categoryTab?.run {
                if (!subCategories.isNullOrEmpty()) {
                    dataset.add(this)
                }
            }

            v6Categories?.run {
                dataset.add(this)
            }

            pickUpItem?.let {
                dataset.add(it)
            }

            dailySaleList?.let {
                if (!it.isEmpty()) {
                    dataset.add(it)
                }
            }

            liveFeature?.let {
                if (!it.isEmpty()) {
                    dataset.add(it)
                }
            }


            targetingAds?.let {
                dataset.add(it)
            }

            // HomeFreeCell items are spread into separate rows, and getItemViewType resolves each
            // by its own runtime type.
            homeFreeCell?.let {
                if (!it.isEmpty()) {
                    dataset.addAll(it.items)
                }
            }


            auExclusivePriceList?.let {
                if (!it.isEmpty()) {
                    dataset.add(it)
                }
            }

            promotionFurusato?.let {
                if (it.featureInfoList.isNotEmpty()) {
                    dataset.add(it)
                }
            }

            recommendCoupons?.let {
                if (it.items.isNotEmpty()) {
                    dataset.add(it)
                }
            }

            recommendPrShops?.let {
                if (it.items.isNotEmpty()) {
                    dataset.add(it)
                }
            }


            serviceTab?.let {
                dataset.add(it)
            }

            // The concept banner needs a non-blank image URL.
            topConceptBanner?.let { banner ->
                if (!banner.imageUrl.isNullOrBlank()) {
                    dataset.add(banner)
                }
            }

            uiPointRally?.let {
                dataset.add(it)
            }

            // Recommended products get a fixed TitleLabel row, then one row per stored item list.
            // Each list's view type comes from how many item lists come before it in the rows.
            val itemList = categoryRecommendList
            if (itemList != null && !itemList.isEmpty()) {
                dataset.add(TitleLabel("あなたへのおすすめ商品"))
                dataset.addAll(itemList.itemLists)
            }

            // The footer goes last, so scrolling to the end binds NextViewHolder and requests the
            // next page.
            homeNext?.let {
                dataset.add(it)
            }

            // dataSet is read on the IO thread as the old snapshot. The main thread replaces that
            // list rather than changing it.
            val oldList = dataSet
            val newList = dataset.toList()
            // MainTabDiffCallback decides which old and new rows match. calculateDiff runs here,
            // off the main thread, because its cost grows with both list sizes.
            val diffCallback = MainTabDiffCallback(oldList, newList)
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            emitter.onSuccess(Pair(diffResult, newList))
        }

        // Errors from the lambda reach the empty handler, so after a failure dataSet and the shown
        // rows stay as they were.
        disposable = single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ pair ->
                dataSet = pair.second
                // dataSet must be replaced before dispatchUpdatesTo. The notifications it sends
                // make RecyclerView query getItemCount and bind positions, and those must already
                // see the new rows.
                pair.first.dispatchUpdatesTo(this)
            }, { })
    }

    /**
     * Called when the footer row is bound for the first time. It gets the HomeNext with the page
     * and excludeExhibitId to request.
     */
    abstract fun onNextViewBound(next: HomeNext)
    /**
     * Receive item lists for several Compose rows at bind time. The lists come from homeUiState,
     * not from dataSet.
     */
    abstract fun bindItemList(items: List<ListItem>)
    abstract fun bindShopRecommendBanners(banners: List<RecommendPrShops.Banner>)
    abstract fun bindTargetingBanners(banners: List<TargetingAds.Banner>)

    /**
     * Removes only the footer row, with no rebuild or diff. It finds the footer by equality, drops
     * it from a copy of dataSet and forgets homeNext so the next build() does not add it back. It
     * then reports one removal at the footer's old index.
     */
    fun removeNext(next: HomeNext) {
        val index = dataSet.indexOf(next)
        dataSet = dataSet.toMutableList().also { list ->
            list.remove(next)
        }.toList()
        homeNext = null
        notifyItemRemoved(index)
    }

    // The returned view types are the ones handled by onCreateViewHolder
    override fun getItemViewType(position: Int): Int {
        // Branch order matters: HorizonScrollList subtypes are resolved before the later checks,
        // and the numbers must match the keys in onCreateViewHolder. For rows TitleLabel,
        // ItemList, ItemList, the second ItemList has one ItemList before it and gets 1001.
        return when (dataSet[position]) {
            is PromotionBanner -> 0
            is RemoteConfig.FlagshipBanners -> 43
            is PromotionTab.ServiceTab -> 9
            is PromotionTab.CategoryTab -> 31
            is V6UIPromotionCategories -> 34
            is Notices -> 13
            is Coupon.CouponInfo -> 17
            is HorizonScrollList -> {
                // Picks the specific horizontal list. A HorizonScrollList not named here gets 1.
                when (dataSet[position]) {
                    is HistoryList -> 37
                    is PontapassPointUpSelectList -> 35
                    is FeatureKeyWord0 -> 40
                    is FeatureKeyWord1 -> 41
                    is DailySaleList -> 42
                    is HistoryRecommendList -> 2
                    is PlatinumMatchAds -> 23
                    is ReBuyRecommends -> 24
                    is AuExclusivePriceList -> 8
                    else -> 1
                }
            }
            is UserError -> 5
            is TopUserData -> {
                // Only a logged-out TopUserData maps to the not-logged-in info row, 4.
                if (!(dataSet[position] as TopUserData).isLogin) 4 else -1
            }
            is TopLoginUserData -> 3
            is TopUserData.KeepPointData -> 32
            is FurusatoBanners -> 36
            is HomeKoto -> 28
            is LiveFeature -> 10
            is PointRally -> {
                // ErrorPointRally gets 7, the row with info and retry actions. Any other
                // PointRally gets 6.
                if (dataSet[position] is ErrorPointRally) {
                    7
                } else {
                    6
                }
            }
            is FeatureList -> {
                // ShopList gets the shop intro row, 16. Any other FeatureList gets 11, whose
                // holder draws from promotionCarouselList.
                if (dataSet[position] is ShopList) {
                    16
                } else {
                    11
                }
            }
            is PromotionFurusato -> 19
            is RecommendCoupons -> 25
            is RecommendPrShops -> 26
            is CategoryRecommendList.ItemList -> {
                // Each item list gets its own view type starting at 1000
                1000 + dataSet.take(position).count { it is CategoryRecommendList.ItemList }
            }
            is TitleLabel -> 15
            is HomeNext -> 18
            is TargetingAds -> 22
            is CriteoHomeData.PickUpItem -> 30
            is CriteoHomeData.RecommendedCampaign -> 29
            is RealTimeRankingList -> 33
            is ConceptFloatingBannerInfo -> 38
            is RemoteConfig.TopConceptBanner -> 39
            else -> -1
        }
    }

    /**
     * Holders not matched here get no bind call. Their state arrived as a homeUiState state holder
     * when onCreateViewHolder made them. Matched holders either take their row object from dataSet
     * or pass current homeUiState lists to the subclass through bindItemList and related hooks.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CouponViewHolder -> holder.bind(dataSet[position] as Coupon.CouponInfo)
            is V6RelatedShopsGridViewHolder -> holder.bind((dataSet[position] as PromotionTab.ServiceTab).featureList) { feature: Feature, _: Int ->
                WebViewActivity.open(holder.itemView.context, feature.linkUrl)
            }
            is TopViewHistoryRecommendComposeViewHolder -> bindItemList(homeUiState.historyRecommendList.value.items)
            is TopRebuyRecommendComposeViewHolder -> bindItemList(homeUiState.reBuyRecommends.value.items)
            is TopShopRecommendComposeViewHolder -> bindItemList(homeUiState.platinumMatchAds.value.items)
            is V6HomeLiveTvViewHolder -> holder.bind(
                dataSet[position] as LiveFeature,
                { item: LiveFeature.LiveNotice, pos: Int -> onLiveNoticeClick(item, pos) },
                { tracking: Boolean, item: LiveFeature.Live, pos: Int ->
                    onLiveClick(tracking, item, pos)
                },
                { autoPlay: Boolean ->
                    onLiveTvAutoPlayChanged(autoPlay)
                }
            )
            is HomeUserErrorViewHolder -> holder.bind(dataSet[position] as UserError)
            is V6HomeUserViewHolder -> {
                holder.bind(
                    dataSet[position] as TopLoginUserData,

                    { onLoginTextClick(it) },
                    { openUserLink(it) }

                )
            }
            is KeepPointViewHolder -> {
                holder.bind(dataSet[position] as TopUserData.KeepPointData)
            }
            is TopItemRecommendComposeViewHolder -> {
                // Gets the list index back from the view type: type 1002 reads itemLists[2] from
                // homeUiState. getOrNull skips the bind when homeUiState holds fewer lists.
                val index = getItemViewType(position) - 1000
                val listItems = homeUiState.categoryRecommendList.value.itemLists.getOrNull(index)
                listItems?.items?.let(::bindItemList)
            }
            is TitleLabelViewHolder -> holder.bind(dataSet[position] as TitleLabel)
            is NextViewHolder -> {
                val next = dataSet[position] as HomeNext
                // isLoading lives on the HomeNext object, so binding the same footer again while
                // its page loads does not request the page twice. setHomeNext makes a fresh
                // HomeNext with the flag false for the next page.
                if (!next.isLoading) {
                    next.isLoading = true
                    onNextViewBound(next)
                }
            }
            is TopShopRecommendBannerComposeViewHolder -> bindShopRecommendBanners(homeUiState.recommendPrShops.value.items)
            is TopMakerRecommendBannerComposeViewHolder -> bindTargetingBanners(homeUiState.targetingAds.value.banner)
            is RecommendCouponsViewHolder -> {
                val recommendCouponsData = (dataSet[position] as RecommendCoupons)
                holder.bind(recommendCouponsData, {
                    onRecommendCouponsMore()
                }, { coupon: RecommendCoupons.Item, pos: Int ->
                    onRecommendCouponItemClick(coupon, pos)
                }, {
                    // seeMoreUrl comes from the row bound now, not from homeUiState.
                    onSeeMoreClick(recommendCouponsData.seeMoreUrl)
                })
            }
            is RecommendedCampaignViewHolder -> holder.bind(
                dataSet[position] as CriteoHomeData.RecommendedCampaign,
                homeCriteo,
                { criteo: CriteoHomeData.RecommendedCampaign ->
                    if (!criteo.onViewBeaconExecuted) {
                        // The flag is set on the model object before sending. The view beacon
                        // therefore goes out once per object, however often the row is bound again
                        // or scrolled back into view.
                        criteo.onViewBeaconExecuted = true
                        criteo.onViewBeacon?.let(::sendViewBeacon)
                    }
                },
                { criteo: CriteoHomeData.RecommendedCampaign ->
                    criteo.rendering?.optionalFooterRedirectUrlApp?.let {
                        // Only the first click on an object passes its click beacon. Later clicks
                        // still navigate, with null as the beacon.
                        if (!criteo.onClickBeaconExecuted) {
                            criteo.onClickBeaconExecuted = true
                            onCriteoClick(criteo.onClickBeacon, it)
                        } else {
                            onCriteoClick(null, it)
                        }
                    }
                }
            )

            is PickUpItemViewHolder -> holder.bind(
                dataSet[position] as CriteoHomeData.PickUpItem,
                homeCriteo,
                { banner: CriteoHomeData.PickUpItem ->
                    if (!banner.onViewBeaconExecuted) {
                        banner.onViewBeaconExecuted = true
                        banner.onViewBeacon?.let(::sendViewBeacon)
                    }
                },
                { banner: CriteoHomeData.PickUpItem ->
                    banner.rendering?.optionalFooterRedirectUrlApp?.let {
                        if (!banner.onClickBeaconExecuted) {
                            banner.onClickBeaconExecuted = true
                            onCriteoClick(banner.onClickBeacon, it)
                        } else {
                            onCriteoClick(null, it)
                        }
                    }
                },
                { product: CriteoHomeData.Product ->
                    if (!product.onViewBeaconExecuted) {
                        product.onViewBeaconExecuted = true
                        product.onViewBeacon?.let(::sendViewBeacon)
                    }
                },
                { product: CriteoHomeData.Product ->
                    if (!product.onClickBeaconExecuted) {
                        // A product's click beacon is passed once, with an empty URL. The item
                        // detail screen then opens on every click whose product has an
                        // appwebview_url.
                        product.onClickBeaconExecuted = true
                        onCriteoClick(product.onClickBeacon, "")
                    }
                    product.renderingAttributes?.appwebview_url?.let {
                        ItemDetailWebViewActivity.open(holder.itemView.context,
                            it, ItemDetailWebViewActivity.FromActivity.HOME)
                    }
                }
            )
        }
    }

    abstract fun onCriteoClick(beacon: String?, url: String)

    /**
     * Live TV playback resumes when its row enters the window and pauses when it leaves; super
     * still runs the base handling.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is V6HomeLiveTvViewHolder -> holder.resume()
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        // Detaching the concept banner row is reported to the subclass.
        when (holder) {
            is V6HomeLiveTvViewHolder -> holder.pause()
            is V6ConceptBannerViewHolder -> onConceptBannerDetached()
        }
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * Maps view types from getItemViewType to holders. Compose holders get a homeUiState state
     * holder to draw from, and callbacks that forward to the abstract hooks. Click handlers read
     * dataSet at holder.adapterPosition when clicked, so they act on the row now in that place.
     * Any type not listed throws IllegalStateException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> TopCarouselBannerComposeViewHolder.create(parent.context, homeUiState.promotionBanner) { feature: Feature, pos: Int ->
                onCarouselBannerClick(feature, pos)
            }
            43 -> TopFlagshipComposeViewHolder.create(parent.context, homeUiState.flagshipBanners) { link: String, id: Long? ->
                onFlagshipClick(link, id)
            }
            17 -> {
                // Reads the row at click time instead of capturing it, because the same holder is
                // bound to other coupons later.
                CouponViewHolder.create(LayoutInflater.from(parent.context), parent).also { holder ->
                    holder.root.setOnClickListener { onCouponClick(dataSet[holder.adapterPosition] as Coupon.CouponInfo) }
                }
            }
            13 -> TopNotificationComposeViewHolder.create(parent.context, homeUiState.notices) { url: String -> onNotificationTap(url) }
            5 -> {
                HomeUserErrorViewHolder.create(LayoutInflater.from(parent.context), parent).also { holder ->
                    holder.retryButton.setOnClickListener {
                        val userError = dataSet[holder.adapterPosition] as UserError
                        // The flag is set on the UserError in dataSet and the holder is bound
                        // again at once, so it shows loading before onUserErrorRetry starts the
                        // reload.
                        userError.isLoading = true
                        holder.bind(userError)

                        onUserErrorRetry()
                    }
                }
            }
            3 -> {
                V6HomeUserViewHolder
                    .create(LayoutInflater.from(parent.context), parent)
                    .also { holder ->
                        holder.pointLinkButton.setOnClickListener {
                            // All three buttons read topUserData from the current row at click
                            // time.
                            openPointLink((dataSet[holder.adapterPosition] as TopLoginUserData).topUserData.pointLink)
                        }

                        holder.smartPremiumButton.setOnClickListener {
                            openSmartPremiumLink((dataSet[holder.adapterPosition] as TopLoginUserData).topUserData.smartPremiumAdmissionStatusLink)
                        }

                        holder.registerButton.setOnClickListener {
                            openRegisterFlow((dataSet[holder.adapterPosition] as TopLoginUserData).topUserData.registerFlow.url)
                        }


                        // The terms link is a span inside the text, not a separate view.
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                openTermsLink()
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                // Keeps the link text but drops the default underline.
                                ds.isUnderlineText = false
                            }
                        }

                        // Characters from offset 8 to 16 of the string resource become the
                        // clickable span. If that string's text changes, these offsets must move
                        // with it.
                        holder.termsText.text = SpannableString(holder.termsText.context.getString(2131887184)).apply {
                            setSpan(clickableSpan, 8, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE)}
                        // Without LinkMovementMethod, the TextView would not pass taps to the
                        // ClickableSpan.
                        holder.termsText.movementMethod = LinkMovementMethod.getInstance()
                    }
            }
            32 -> {
                // The point link is read from homeUiState at click time, not from the bound row.
                TopLoginUserPointComposeViewHolder.create(parent.context, homeUiState.keepPointData) {
                    openPointLink(homeUiState.keepPointData.value.pointLink)
                }
            }
            4 -> {
                TopNotLoginUserInfoComposeViewHolder.create(parent.context) {
                    onNotLoginClick()
                }
            }
            16 -> {
                TopShopIntroComposeViewHolder
                    .create(
                        parent.context,
                        homeUiState.shopList) { feature: Feature, pos: Int ->
                        onFeatureClick(feature, pos)
                        // Tracking runs after the feature click is forwarded.
                        AnalyticsTracker.Events.trackShopIntroClick()
                    }
            }
            // The normal point rally row wires the open, button and detail actions. Its info
            // action is empty; only the error row, type 7, wires info.
            6 -> {
                TopPointRallyComposeViewHolder
                    .create(
                        parent.context,
                        homeUiState.uiPointRally,
                        { onError: () -> Unit ->
                            onPointRallyOpen()
                            // Reports the open first, then loads with the current state value and
                            // the holder's onError.
                            loadPointRally(homeUiState.uiPointRally.value, onError)
                        },
                        {
                            // A null URL does nothing; the detail action below follows the same
                            // rule.
                            homeUiState.uiPointRally.value.buttonUrl
                                    ?.let(::openPointRallyButton)
                        },
                        {
                            homeUiState.uiPointRally.value.detailUrl
                                    ?.let(::openPointRallyDetail)
                        },
                        {},
                        { onPointRallyRetry() }
                    )
            }
            // Error row: only info and retry do anything; the other three actions are empty.
            7 -> {
                TopPointRallyComposeViewHolder
                    .create(
                        parent.context,
                        homeUiState.uiPointRally,
                        {},
                        {},
                        {},
                        { onPointRallyInfoClick() },
                        { onPointRallyRetry() }
                    )
            }
            // Feature clicks are tracked with a 1-based position, so pos 0 is sent as 1. The
            // second lambda handles the click beacon of criteoHomeData's squareBanner, and the
            // trailing lambda its view beacon. With no stored criteoHomeData or placement, the
            // second lambda does nothing, not even onCriteoClick.
            11 -> TopSquareBannerComposeViewHolder.create(parent.context, homeUiState.promotionCarouselList, { feature: Feature, pos: Int ->
                onFeatureClick(feature, pos)
                AnalyticsTracker.Events.trackSquareBannerClick(pos + 1, feature.title)
            }, { feature: Feature ->
                criteoHomeData?.placements?.squareBanner?.run {
                    // Same once-only click rule as the other CriteoHomeData rows: the first click
                    // passes onClickBeacon, later ones pass null.
                    if (!onClickBeaconExecuted) {
                        onClickBeaconExecuted = true
                        onCriteoClick(onClickBeacon, feature.linkUrl)
                    } else {
                        onCriteoClick(null, feature.linkUrl)
                    }
                }

            }) {
                criteoHomeData?.placements?.squareBanner?.run {
                    if (!onViewBeaconExecuted) {
                        onViewBeaconExecuted = true
                        onViewBeacon?.let(::sendViewBeacon)
                    }
                }
            }
            // Titles come from string resources, and each section has a fixed tracking tag.
            2 -> TopViewHistoryRecommendComposeViewHolder.create(
                    parent.context,
                    homeUiState.historyRecommendList,
                    { item: ListItem, pos: Int ->
                        clickItem(item, parent.context.getString(2131887207), pos, trackingTag = "home_rec_latest")
                    }
            )

            37 -> TopViewHistoryComposeViewHolder.create(
                    parent.context,
                    homeUiState.historyList,
                    { item: ListItem, pos: Int ->
                        clickItem(item, parent.context.getString(2131887174), pos, trackingTag = "home_latest_pr")
                    }, { onHistoryMoreClick() }
            )

            // The keyword title is read once, at creation. The click reads the state's current
            // keyword, index and link, so index 0 gives the tag "home_category_keyword1". Types 40
            // and 41 differ only in which state holder they use.
            40 -> TopFeatureKeywordComposeViewHolder.create(parent.context, homeUiState.featureKeyWord0.value.keyword, homeUiState.featureKeyWord0,
                    { item: ListItem, pos: Int ->
                        clickItem(item, homeUiState.featureKeyWord0.value.keyword, pos, trackingTag = "home_category_keyword${homeUiState.featureKeyWord0.value.index + 1}")
                    }, {
                onKeywordLinkClick(homeUiState.featureKeyWord0.value.linkUrl)
            })

            41 -> TopFeatureKeywordComposeViewHolder.create(parent.context, homeUiState.featureKeyWord1.value.keyword, homeUiState.featureKeyWord1,
                    { item: ListItem, pos: Int ->
                        clickItem(item, homeUiState.featureKeyWord1.value.keyword, pos, trackingTag = "home_category_keyword${homeUiState.featureKeyWord1.value.index + 1}")
                    }, {
                onKeywordLinkClick(homeUiState.featureKeyWord1.value.linkUrl)
            })
            // Shop recommendation clicks pass both a fixed indexAppCode and a tracking tag.
            23 -> TopShopRecommendComposeViewHolder.create(
                    parent.context,
                    homeUiState.platinumMatchAds,
                    { pr: ListItem, pos: Int -> clickItem(pr, parent.context.getString(2131887214), pos, trackingTag = "home_shop_rec", indexAppCode = "app:ssreco_index") }
            )
            // The holder's rank goes into the tag, so rank 3 gives "home_top_rank_3". A title
            // click passes the holder's position as categoryId.
            33 -> TopRealTimeRankingComposeViewHolder.create(parent.context, homeUiState.realTimeRankingList, { product: ListItem, pos: Int, rank: Int ->
                onRankingItemClick(product, pos, "home_top_rank_$rank")
            }, { pos: Int ->
                onRankingTitleClick(parent.context.getString(2131887217), pos)
            }, {
                onRankingMoreClick()
            })
            // Daily sale items need login. The link action does nothing when linkUrl is null.
            42 -> Top24HourLimitedSaleComposeViewHolder.create(parent.context, homeUiState.dailySaleList, { product: ListItem, pos: Int ->
                clickItem(product, parent.context.getString(2131887176), pos, loginRequired = true, indexAppCode = "app:timesale_index", trackingTag = "home_dailysale")
            }, {
                homeUiState.dailySaleList.value.linkUrl?.let {
                    onDailySaleLinkClick(it)
                }
            })
            // Items here need login. The link action reads the state's current linkUrl and skips
            // null.
            8 -> TopPontaPassPriceComposeViewHolder.create(parent.context, homeUiState.auExclusivePriceList, { pr: ListItem, pos: Int ->
                clickItem(pr, parent.context.getString(2131886519), pos, loginRequired = true, trackingTag = "home_auprice")
            }, {
                homeUiState.auExclusivePriceList.value.linkUrl?.let {
                    onAuPriceLink(it)
                }
            })
            // Same pattern as the row above: login required, and a null link is ignored.
            35 -> TopPontapassPointUpSelectViewHolder.create(parent.context, homeUiState.pontapassPointUpSelectList, { pr: ListItem, pos: Int ->
                clickItem(pr, parent.context.getString(2131887201), pos, loginRequired = true, trackingTag = "home_pppd")
            }, {
                homeUiState.pontapassPointUpSelectList.value.linkUrl?.let {
                    openPontapassPointUpSelect(it)
                }
            })
            // The position is turned 1-based before it is forwarded. This create call takes its
            // state holder last.
            36 -> TopFurusatoBannerComposeViewHolder.create(parent.context, { banner: FurusatoBanners.FurusatoBanner, pos: Int ->
                onFurusatoBannerClick(banner.linkUrl, pos + 1)
            }, homeUiState.furusatoBanners)
            // The coupon banner URL comes from the holder. The second action opens homeKoto's link
            // from the current state.
            28 -> TopCouponBannerComposeViewHolder.create(parent.context, homeUiState.homeKoto, { url: String ->
                openCouponBanner(url)
            }, {
                openHomeKotoLink(homeUiState.homeKoto.value.homeKotoLinkUrl)
            })
            // Related service features open their linkUrl in WebViewActivity.
            9 -> TopRelatedServiceComposeViewHolder.create(parent.context, homeUiState.serviceTab) { feature: Feature, _: Int ->
                WebViewActivity.open(parent.context, feature.linkUrl)
            }
            // View-based live TV holder. Banner, title, link and more button all use the current
            // row's bannerInfo, and do nothing when it is null.
            10 -> {
                V6HomeLiveTvViewHolder
                        .create(LayoutInflater.from(parent.context), parent)
                        .apply {
                            // The analytics event is sent before the banner is opened.
                            liveBanner.setOnClickListener {
                                AnalyticsTracker.Events.trackLiveTvClick()

                                (dataSet[adapterPosition] as LiveFeature).bannerInfo?.run {
                                    onLiveTvBannerClick(liveId, lpUrl, isLpDisplay)
                                }
                            }

                            liveTitle.setOnClickListener {
                                AnalyticsTracker.Events.trackLiveTvClick()

                                (dataSet[adapterPosition] as LiveFeature).bannerInfo?.run {
                                    onLiveTvBannerClick(liveId, lpUrl, isLpDisplay)
                                }
                            }

                            liveLink.setOnClickListener {
                                AnalyticsTracker.Events.trackLiveTvClick()

                                (dataSet[adapterPosition] as LiveFeature).bannerInfo?.run {
                                    onLiveTvBannerClick(liveId, lpUrl, isLpDisplay)
                                }
                            }

                            // Clicking the switch toggles playback. The checked-change listener
                            // below separately stores the auto-play setting.
                            autoPlaySwitch.setOnClickListener {
                                togglePlay()
                            }

                            autoPlaySwitch.setOnCheckedChangeListener { btn, isChecked ->
                                setAutoPlay(isChecked)
                            }

                            // The close and help buttons send the same two events and then hide
                            // the live TV view.
                            closeButton.setOnClickListener {
                                AnalyticsTracker.Events.trackLiveTvFavorite()
                                AnalyticsTracker.Events.trackLiveTvShare()

                                hideLiveTv()
                            }

                            helpButton.setOnClickListener {
                                AnalyticsTracker.Events.trackLiveTvFavorite()
                                AnalyticsTracker.Events.trackLiveTvShare()

                                hideLiveTv()
                            }

                            moreButton.setOnClickListener {
                                AnalyticsTracker.Events.trackLiveTvBannerClick()

                                (dataSet[adapterPosition] as LiveFeature).bannerInfo?.run {
                                    onLiveTvBannerClick(liveId, lpUrl, isLpDisplay)
                                }
                            }

                            soundSwitch.setOnCheckedChangeListener { btn, isChecked ->
                                setCaptionsVisible(isChecked)
                            }

                            // Passes the holder's current auto-play state to the subclass.
                            settingsButton.setOnClickListener {
                                onLiveTvSelected(isAutoPlay)
                            }
                        }
            }
            // Feature clicks and see-more both pass the same resource title.
            19 -> TopFurusatoRecommendComposeViewHolder.create(parent.context, homeUiState.promotionFurusato, {
                onFurusatoMoreClick()
            }, { feature: Feature, pos: Int ->
                onFurusatoFeatureClick(feature, parent.context.getString(2131887203), pos)
            }, {
                onFurusatoSeeMore(homeUiState.promotionFurusato.value.featureSeemoreUrl, parent.context.getString(2131887203))
            })
            25 -> {
                val context = parent.context
                // The state holder is handed to the holder, and the see-more lambda reads
                // homeUiState.recommendCoupons again at click time, so both use the same state.
                val recommendCouponsFlow = homeUiState.recommendCoupons
                TopCouponRecommendComposeViewHolder.create(context, { coupon: RecommendCoupons.Item, pos: Int ->
                    onRecommendCouponItemClick(coupon, pos)
                }, {
                    onRecommendCouponsMore()
                }, {
                    onSeeMoreClick(homeUiState.recommendCoupons.value.seeMoreUrl)
                }, recommendCouponsFlow)
            }
            26 -> TopShopRecommendBannerComposeViewHolder.create(parent.context, homeUiState.recommendPrShops) { banner: RecommendPrShops.Banner, pos: Int ->
                onShopRecommendBannerClick(banner, pos)
            }
            in ItemRecommendTypes.range -> TopItemRecommendComposeViewHolder.create(parent.context,
                homeUiState.categoryRecommendList,
                viewType - 1000
            ) { item: ListItem, pos: Int -> onItemRecommendClick(item, pos) }
            // create receives only a context; TitleLabel text from build() is not passed to this
            // holder.
            15 -> TopItemRecommendTitleComposeViewHolder.create(parent.context)
            // The footer holder needs no listeners; loading is driven from onBindViewHolder.
            18 -> {
                NextViewHolder.create(LayoutInflater.from(parent.context), parent)
            }
            // Category links and the all-categories link open in WebViewActivity; a null
            // allCategoryLinkUrl does nothing.
            31 -> TopFindByCategoryComposeViewHolder.create(parent.context,
                homeUiState.categoryTab,
                { url: String ->
                    WebViewActivity.open(parent.context, url)
                },
                {
                    homeUiState.categoryTab.value.allCategoryLinkUrl?.run {
                        WebViewActivity.open(parent.context, this)
                    }
                }
            )
            // Category recommendation links open in WebViewActivity.
            34 -> TopCategoryRecommendComposeViewHolder.create(parent.context, homeUiState.v6UIPromotionCategories) { url: String ->
                WebViewActivity.open(parent.context, url)
            }
            // Targeting banner clicks pass a resource title along with the banner.
            22 -> TopMakerRecommendBannerComposeViewHolder.create(parent.context, homeUiState.targetingAds) { banner: TargetingAds.Banner, pos: Int ->
                onTargetingBannerClick(banner, parent.context.getString(2131886546), pos)
            }
            24 -> TopRebuyRecommendComposeViewHolder.create(parent.context, homeUiState.reBuyRecommends,
                { item: ListItem, pos: Int ->
                    clickItem(item, parent.context.getString(2131887206), pos, trackingTag = "home_frequently_purchased_items")
                })
            // Same beacon rules as the PickUpItemViewHolder branch in onBindViewHolder, here for
            // the Compose pick-up holder.
            30 -> TopCriteoRecommendComposeViewHolder.create(
                parent.context,
                homeUiState.pickUpItem,
                homeCriteo,
                { banner: CriteoHomeData.PickUpItem ->
                    if (!banner.onViewBeaconExecuted) {
                        banner.onViewBeaconExecuted = true
                        banner.onViewBeacon?.let(::sendViewBeacon)
                    }
                },
                { banner: CriteoHomeData.PickUpItem ->
                    banner.rendering?.optionalFooterRedirectUrlApp?.let {
                        if (!banner.onClickBeaconExecuted) {
                            banner.onClickBeaconExecuted = true
                            onCriteoClick(banner.onClickBeacon, it)
                        } else {
                            onCriteoClick(null, it)
                        }
                    }
                },
                { product: CriteoHomeData.Product ->
                    if (!product.onViewBeaconExecuted) {
                        product.onViewBeaconExecuted = true
                        product.onViewBeacon?.let(::sendViewBeacon)
                    }
                },
                { product: CriteoHomeData.Product ->
                    if (!product.onClickBeaconExecuted) {
                        product.onClickBeaconExecuted = true
                        onCriteoClick(product.onClickBeacon, "")
                    }
                    product.renderingAttributes?.appwebview_url?.let {
                        ItemDetailWebViewActivity.open(parent.context,
                            it, ItemDetailWebViewActivity.FromActivity.HOME)
                    }
                }
            )
            // Compose campaign holder, with the same once-only view and click beacon handling.
            29 -> TopCriteoBannerComposeViewHolder.create(parent.context,
                homeUiState.recommendedCampaign,
                homeCriteo,
                { criteo: CriteoHomeData.RecommendedCampaign ->
                    if (!criteo.onViewBeaconExecuted) {
                        criteo.onViewBeaconExecuted = true
                        criteo.onViewBeacon?.let(::sendViewBeacon)
                    }
                },
                { criteo: CriteoHomeData.RecommendedCampaign ->
                    criteo.rendering?.optionalFooterRedirectUrlApp?.let {
                        if (!criteo.onClickBeaconExecuted) {
                            criteo.onClickBeaconExecuted = true
                            onCriteoClick(criteo.onClickBeacon, it)
                        } else {
                            onCriteoClick(null, it)
                        }
                    }
                }
            )
            // No listeners here; the concept banner's detach is reported in
            // onViewDetachedFromWindow.
            38 -> V6ConceptBannerViewHolder.create(parent.context)
            // Opens the banner URL from the current state when clicked; a null URL does nothing.
            39 -> TopConceptBannerComposeViewHolder.create(
                parent.context, homeUiState.topConceptBanner, {
                    homeUiState.topConceptBanner.value.url?.let {
                        WebViewActivity.open(parent.context, it)
                    }
                }
            )
            else -> throw IllegalStateException("unknown data type")
        }
    }

    /**
     * Resets the adapter to an empty tab. The pending build() is disposed first so its result
     * cannot come back after the reset; then every section field is nulled.
     */
    fun clear() {
        disposable.dispose()

        serviceTab = null
        categoryTab = null
        v6Categories = null
        notices = null
        topUserData = null
        topLoginUserData = null
        keepPointData = null
        rouletteTicketInfo = null
        liveFeature = null
        uiPointRally = null
        historyList = null
        realTimeRankingList = null
        historyRecommendList = null
        auExclusivePriceList = null
        dailySaleList = null
        pontapassPointUpSelectList = null
        furusatoBanners = null
        homeKoto = null
        homeFreeCell = null
        shopList = null
        promotionCarouselList = null
        coupon = null
        promotionBanner = null
        promotionFurusato = null
        categoryRecommendList = null
        targetingAds = null
        reBuyRecommends = null
        recommendCoupons = null
        recommendPrShops = null
        criteoHomeData = null
        pickUpItem = null
        recommendedCampaign = null
        conceptFloatingBannerInfo = null
        topConceptBanner = null
        flagshipBanners = null
        // The subclass is told here, while homeNext and dataSet still hold their old values.
        onDataCleared()
        homeNext = null
        dataSet = emptyList()
        // A full refresh rather than a diff, since every row goes away.
        notifyDataSetChanged()
    }

    /**
     * Placeholder row for a failed user load. As a data class with isLoading in the constructor,
     * two instances are equal when their flags match. The retry click flips the flag on the
     * instance held in dataSet.
     */
    data class UserError(var isLoading: Boolean = false)

    /**
     * Header row placed before the category recommendation lists; two labels are equal when their
     * titles match.
     */
    data class TitleLabel(val title: String)

    object ItemRecommendTypes {
        /**
         * Covers 1000 through 1999, the types getItemViewType gives item lists, so up to 1000
         * lists can be told apart.
         */
        val range = 1000 until 2000
    }
}
