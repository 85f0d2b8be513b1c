/*
 * Keeps the home screen's section data as a set of state flows, one per section. Each flow is
 * created at construction with an empty or default value, so a collector has a current value
 * before any loading finishes. Each flow is offered twice: as a read-only StateFlow for observers,
 * and as the MutableStateFlow itself for the code that loads or refreshes that section. Both
 * getters reach the same backing flow, so a value assigned through the mutable one is what the
 * read-only one's collectors receive next. The class does no loading or merging of its own and
 * needs no particular call order.
 */
package app.home;

import jp.lorbeza.service.model.PromotionFurusato;
import jp.lorbeza.service.model.RemoteConfig;
import jp.lorbeza.usecase.data.AuExclusivePriceList;
import jp.lorbeza.usecase.data.CategoryRecommendList;
import jp.lorbeza.usecase.data.CriteoHomeData;
import jp.lorbeza.usecase.data.DailySaleList;
import jp.lorbeza.usecase.data.FeatureKeyWord0;
import jp.lorbeza.usecase.data.FeatureKeyWord1;
import jp.lorbeza.usecase.data.FurusatoBanners;
import jp.lorbeza.usecase.data.HistoryList;
import jp.lorbeza.usecase.data.HistoryRecommendList;
import jp.lorbeza.usecase.data.HomeKoto;
import jp.lorbeza.usecase.data.Notices;
import jp.lorbeza.usecase.data.PlatinumMatchAds;
import jp.lorbeza.usecase.data.PointRally;
import jp.lorbeza.usecase.data.PontapassPointUpSelectList;
import jp.lorbeza.usecase.data.PromotionBanner;
import jp.lorbeza.usecase.data.PromotionCarouselList;
import jp.lorbeza.usecase.data.PromotionTab;
import jp.lorbeza.usecase.data.ReBuyRecommends;
import jp.lorbeza.usecase.data.RealTimeRankingList;
import jp.lorbeza.usecase.data.RecommendCoupons;
import jp.lorbeza.usecase.data.RecommendPrShops;
import jp.lorbeza.usecase.data.ShopList;
import jp.lorbeza.usecase.data.TargetingAds;
import jp.lorbeza.usecase.data.TopUserData;
import jp.lorbeza.usecase.data.UIPointRally;
import jp.lorbeza.usecase.data.V6UIPromotionCategories;

import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** The type Home state store. */
public final class HomeStateStore {

  /**
   * Seeded from the type's Companion.empty() factory. The empty-list and empty-string seeds below
   * play the same role, so observers cannot tell "not yet loaded" from "loaded but empty" by the
   * value alone.
   */
  private final MutableStateFlow<PromotionBanner> promotionBannerFlow = StateFlowKt.MutableStateFlow(PromotionBanner.Companion.empty());
  private final MutableStateFlow<TopUserData.KeepPointData> keepPointDataFlow = StateFlowKt.MutableStateFlow(TopUserData.KeepPointData.Companion.empty());
  private final MutableStateFlow<RemoteConfig.FlagshipBanners> flagshipBannersFlow = StateFlowKt.MutableStateFlow(RemoteConfig.FlagshipBanners.Companion.empty());
  /**
   * CollectionsKt.emptyList() gives an immutable list, so a writer must assign a new wrapper
   * object rather than add items to the seeded list.
   */
  private final MutableStateFlow<Notices> noticesFlow = StateFlowKt.MutableStateFlow(new Notices(CollectionsKt.emptyList()));
  private final MutableStateFlow<HomeKoto> kotoFlow = StateFlowKt.MutableStateFlow(new HomeKoto("", "", "", CollectionsKt.emptyList()));
  private final MutableStateFlow<ShopList> shopListFlow = StateFlowKt.MutableStateFlow(new ShopList(CollectionsKt.emptyList()));
  private final MutableStateFlow<FurusatoBanners> furusatoBannersFlow = StateFlowKt.MutableStateFlow(new FurusatoBanners(CollectionsKt.emptyList()));
  private final MutableStateFlow<HistoryRecommendList> historyRecommendFlow = StateFlowKt.MutableStateFlow(new HistoryRecommendList(CollectionsKt.emptyList()));
  private final MutableStateFlow<CriteoHomeData.RecommendedCampaign> recommendedCampaignFlow = StateFlowKt.MutableStateFlow(CriteoHomeData.RecommendedCampaign.Companion.empty());
  private final MutableStateFlow<ReBuyRecommends> reBuyFlow = StateFlowKt.MutableStateFlow(new ReBuyRecommends(CollectionsKt.emptyList()));
  private final MutableStateFlow<PromotionCarouselList> carouselFlow = StateFlowKt.MutableStateFlow(new PromotionCarouselList(CollectionsKt.emptyList()));
  private final MutableStateFlow<HistoryList> historyFlow = StateFlowKt.MutableStateFlow(new HistoryList(CollectionsKt.emptyList()));
  private final MutableStateFlow<RealTimeRankingList> realTimeRankingFlow = StateFlowKt.MutableStateFlow(new RealTimeRankingList(CollectionsKt.emptyList()));
  /**
   * Both lists start empty and the trailing string starts empty, so collectors that index into
   * either list need a size check before the first real value arrives.
   */
  private final MutableStateFlow<PromotionTab.CategoryTab> categoryTabFlow = StateFlowKt.MutableStateFlow(new PromotionTab.CategoryTab(CollectionsKt.emptyList(), CollectionsKt.emptyList(), ""));
  private final MutableStateFlow<V6UIPromotionCategories> v6CategoriesFlow = StateFlowKt.MutableStateFlow(new V6UIPromotionCategories(CollectionsKt.emptyList()));
  private final MutableStateFlow<CriteoHomeData.PickUpItem> pickUpItemFlow = StateFlowKt.MutableStateFlow(CriteoHomeData.PickUpItem.Companion.empty());
  private final MutableStateFlow<DailySaleList> dailySaleFlow = StateFlowKt.MutableStateFlow(new DailySaleList("", CollectionsKt.emptyList()));
  /**
   * The first constructor argument is seeded as null, unlike the empty strings used elsewhere, so
   * readers of that field must handle null until a loaded value is set.
   */
  private final MutableStateFlow<PontapassPointUpSelectList> pontapassFlow = StateFlowKt.MutableStateFlow(new PontapassPointUpSelectList(null, CollectionsKt.emptyList()));
  private final MutableStateFlow<TargetingAds> targetingAdsFlow = StateFlowKt.MutableStateFlow(new TargetingAds(CollectionsKt.emptyList()));
  /**
   * The two numeric arguments start at 0 alongside empty strings and an empty list. The same shape
   * seeds featureKeyWord1Flow on the next line.
   */
  private final MutableStateFlow<FeatureKeyWord0> featureKeyWord0Flow = StateFlowKt.MutableStateFlow(new FeatureKeyWord0("", 0, "", 0, CollectionsKt.emptyList()));
  private final MutableStateFlow<FeatureKeyWord1> featureKeyWord1Flow = StateFlowKt.MutableStateFlow(new FeatureKeyWord1("", 0, "", 0, CollectionsKt.emptyList()));
  private final MutableStateFlow<PlatinumMatchAds> platinumMatchFlow = StateFlowKt.MutableStateFlow(new PlatinumMatchAds(CollectionsKt.emptyList()));
  private final MutableStateFlow<AuExclusivePriceList> auExclusiveFlow = StateFlowKt.MutableStateFlow(new AuExclusivePriceList("", CollectionsKt.emptyList()));
  private final MutableStateFlow<PromotionFurusato> promotionFurusatoFlow = StateFlowKt.MutableStateFlow(PromotionFurusato.Companion.empty());
  /**
   * The arguments here run list first, then string. This is the reverse of the DailySaleList and
   * AuExclusivePriceList seeds, which take the string first.
   */
  private final MutableStateFlow<RecommendCoupons> recommendCouponsFlow = StateFlowKt.MutableStateFlow(new RecommendCoupons(CollectionsKt.emptyList(), ""));
  private final MutableStateFlow<RecommendPrShops> recommendPrShopsFlow = StateFlowKt.MutableStateFlow(new RecommendPrShops(CollectionsKt.emptyList()));
  private final MutableStateFlow<PromotionTab.ServiceTab> serviceTabFlow = StateFlowKt.MutableStateFlow(new PromotionTab.ServiceTab(CollectionsKt.emptyList(), ""));
  private final MutableStateFlow<RemoteConfig.TopConceptBanner> topConceptBannerFlow = StateFlowKt.MutableStateFlow(RemoteConfig.TopConceptBanner.Companion.empty());
  // Kotlin default-argument constructor: only the status and the trailing flag are given, mask 510 defaults the eight values between.
  private final MutableStateFlow<UIPointRally> uiPointRallyFlow = StateFlowKt.MutableStateFlow(new UIPointRally(PointRally.Status.UNKNOWN, null, null, null, null, null,
      null, null, null, false, 510, null));
  private final MutableStateFlow<CategoryRecommendList> categoryRecommendFlow = StateFlowKt.MutableStateFlow(new CategoryRecommendList(CollectionsKt.emptyList()));

  /**
   * asStateFlow returns a read-only view over auExclusiveFlow that only exposes reading and
   * collecting. It sees the same value that the mutable getter's holders assign.
   */
  public final StateFlow<AuExclusivePriceList> getAuExclusivePriceList() {
    return FlowKt.asStateFlow(auExclusiveFlow);
  }

  public final StateFlow<CategoryRecommendList> getCategoryRecommendList() {
    return FlowKt.asStateFlow(categoryRecommendFlow);
  }

  public final StateFlow<PromotionTab.CategoryTab> getCategoryTab() {
    return FlowKt.asStateFlow(categoryTabFlow);
  }

  public final StateFlow<DailySaleList> getDailySaleList() {
    return FlowKt.asStateFlow(dailySaleFlow);
  }

  public final StateFlow<PlatinumMatchAds> getPlatinumMatchAds() {
    return FlowKt.asStateFlow(platinumMatchFlow);
  }

  /**
   * Returns the backing flow itself, so any holder can assign its value. StateFlow drops an
   * assignment equal to the current value, so writing an equal object sends collectors nothing.
   */
  public final MutableStateFlow<AuExclusivePriceList> getAuExclusivePriceListMutable() {
    return auExclusiveFlow;
  }

  public final MutableStateFlow<CategoryRecommendList> getCategoryRecommendListMutable() {
    return categoryRecommendFlow;
  }

  public final MutableStateFlow<PromotionTab.CategoryTab> getCategoryTabMutable() {
    return categoryTabFlow;
  }

  public final MutableStateFlow<DailySaleList> getDailySaleListMutable() {
    return dailySaleFlow;
  }

  public final MutableStateFlow<PlatinumMatchAds> getPlatinumMatchAdsMutable() {
    return platinumMatchFlow;
  }

  public final MutableStateFlow<RemoteConfig.TopConceptBanner> getTopConceptBannerMutable() {
    return topConceptBannerFlow;
  }

  /**
   * FeatureKeyWord0 and FeatureKeyWord1 live in separate flows, so assigning one never emits to
   * the other's collectors.
   */
  public final StateFlow<FeatureKeyWord0> getFeatureKeyWord0() {
    return FlowKt.asStateFlow(featureKeyWord0Flow);
  }

  public final StateFlow<FeatureKeyWord1> getFeatureKeyWord1() {
    return FlowKt.asStateFlow(featureKeyWord1Flow);
  }

  public final StateFlow<FurusatoBanners> getFurusatoBanners() {
    return FlowKt.asStateFlow(furusatoBannersFlow);
  }

  public final StateFlow<HistoryRecommendList> getHistoryRecommendList() {
    return FlowKt.asStateFlow(historyRecommendFlow);
  }

  public final StateFlow<HomeKoto> getHomeKoto() {
    return FlowKt.asStateFlow(kotoFlow);
  }

  public final StateFlow<ReBuyRecommends> getReBuyRecommends() {
    return FlowKt.asStateFlow(reBuyFlow);
  }

  public final StateFlow<RecommendCoupons> getRecommendCoupons() {
    return FlowKt.asStateFlow(recommendCouponsFlow);
  }

  public final StateFlow<RealTimeRankingList> getRealTimeRankingList() {
    return FlowKt.asStateFlow(realTimeRankingFlow);
  }

  public final StateFlow<RecommendPrShops> getRecommendPrShops() {
    return FlowKt.asStateFlow(recommendPrShopsFlow);
  }

  /**
   * Assigning a new HistoryList here is how getHistoryList() collectors get a new value, since
   * both getters share historyFlow.
   */
  public final MutableStateFlow<HistoryList> getHistoryListMutable() {
    return historyFlow;
  }

  public final StateFlow<HistoryList> getHistoryList() {
    return FlowKt.asStateFlow(historyFlow);
  }

  public final MutableStateFlow<HistoryRecommendList> getHistoryRecommendListMutable() {
    return historyRecommendFlow;
  }

  public final StateFlow<TopUserData.KeepPointData> getKeepPointData() {
    return FlowKt.asStateFlow(keepPointDataFlow);
  }

  public final StateFlow<Notices> getNotices() {
    return FlowKt.asStateFlow(noticesFlow);
  }

  public final StateFlow<PontapassPointUpSelectList> getPontapassPointUpSelectList() {
    return FlowKt.asStateFlow(pontapassFlow);
  }

  public final StateFlow<PromotionBanner> getPromotionBanner() {
    return FlowKt.asStateFlow(promotionBannerFlow);
  }

  public final StateFlow<PromotionCarouselList> getPromotionCarouselList() {
    return FlowKt.asStateFlow(carouselFlow);
  }

  public final StateFlow<PromotionTab.ServiceTab> getServiceTab() {
    return FlowKt.asStateFlow(serviceTabFlow);
  }

  public final StateFlow<PromotionFurusato> getPromotionFurusato() {
    return FlowKt.asStateFlow(promotionFurusatoFlow);
  }

  public final StateFlow<CriteoHomeData.RecommendedCampaign> getRecommendedCampaign() {
    return FlowKt.asStateFlow(recommendedCampaignFlow);
  }

  public final MutableStateFlow<CriteoHomeData.PickUpItem> getPickUpItemMutable() {
    return pickUpItemFlow;
  }

  public final MutableStateFlow<FurusatoBanners> getFurusatoBannersMutable() {
    return furusatoBannersFlow;
  }

  public final MutableStateFlow<FeatureKeyWord0> getFeatureKeyWord0Mutable() {
    return featureKeyWord0Flow;
  }

  public final MutableStateFlow<FeatureKeyWord1> getFeatureKeyWord1Mutable() {
    return featureKeyWord1Flow;
  }

  public final MutableStateFlow<TargetingAds> getTargetingAdsMutable() {
    return targetingAdsFlow;
  }

  public final MutableStateFlow<HomeKoto> getHomeKotoMutable() {
    return kotoFlow;
  }

  public final MutableStateFlow<ShopList> getShopListMutable() {
    return shopListFlow;
  }

  public final StateFlow<ShopList> getShopList() {
    return FlowKt.asStateFlow(shopListFlow);
  }

  public final MutableStateFlow<RealTimeRankingList> getRealTimeRankingListMutable() {
    return realTimeRankingFlow;
  }

  public final MutableStateFlow<PromotionFurusato> getPromotionFurusatoMutable() {
    return promotionFurusatoFlow;
  }

  public final MutableStateFlow<ReBuyRecommends> getReBuyRecommendsMutable() {
    return reBuyFlow;
  }

  public final MutableStateFlow<RecommendCoupons> getRecommendCouponsMutable() {
    return recommendCouponsFlow;
  }

  public final MutableStateFlow<RecommendPrShops> getRecommendPrShopsMutable() {
    return recommendPrShopsFlow;
  }

  public final StateFlow<TargetingAds> getTargetingAds() {
    return FlowKt.asStateFlow(targetingAdsFlow);
  }

  public final MutableStateFlow<TopUserData.KeepPointData> getKeepPointDataMutable() {
    return keepPointDataFlow;
  }

  public final MutableStateFlow<Notices> getNoticesMutable() {
    return noticesFlow;
  }

  /**
   * The seed carries status PointRally.Status.UNKNOWN, so collectors see that status until a
   * writer assigns a value here. An assignment replaces the whole UIPointRally, not one field of
   * it.
   */
  public final MutableStateFlow<UIPointRally> getUIPointRallyMutable() {
    return uiPointRallyFlow;
  }

  public final MutableStateFlow<PontapassPointUpSelectList> getPontapassPointUpSelectListMutable() {
    return pontapassFlow;
  }

  public final MutableStateFlow<PromotionBanner> getPromotionBannerMutable() {
    return promotionBannerFlow;
  }

  public final MutableStateFlow<PromotionCarouselList> getPromotionCarouselListMutable() {
    return carouselFlow;
  }

  public final MutableStateFlow<PromotionTab.ServiceTab> getServiceTabMutable() {
    return serviceTabFlow;
  }

  public final StateFlow<RemoteConfig.TopConceptBanner> getTopConceptBanner() {
    return FlowKt.asStateFlow(topConceptBannerFlow);
  }

  public final MutableStateFlow<CriteoHomeData.RecommendedCampaign> getRecommendedCampaignMutable() {
    return recommendedCampaignFlow;
  }

  public final StateFlow<CriteoHomeData.PickUpItem> getPickUpItem() {
    return FlowKt.asStateFlow(pickUpItemFlow);
  }

  public final StateFlow<RemoteConfig.FlagshipBanners> getFlagshipBanners() {
    return FlowKt.asStateFlow(flagshipBannersFlow);
  }

  public final MutableStateFlow<RemoteConfig.FlagshipBanners> getFlagshipBannersMutable() {
    return flagshipBannersFlow;
  }

  public final StateFlow<V6UIPromotionCategories> getV6UIPromotionCategories() {
    return FlowKt.asStateFlow(v6CategoriesFlow);
  }

  public final MutableStateFlow<V6UIPromotionCategories> getV6UIPromotionCategoriesMutable() {
    return v6CategoriesFlow;
  }

  /**
   * The read-only counterpart of getUIPointRallyMutable. A new collector first receives the
   * current value, which at the start is the UNKNOWN-status seed.
   */
  public final StateFlow<UIPointRally> getUIPointRally() {
    return FlowKt.asStateFlow(uiPointRallyFlow);
  }
}
