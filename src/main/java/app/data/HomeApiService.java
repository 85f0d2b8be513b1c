package app.data;

import retrofit2.http.GET;

import retrofit2.http.Query;

import io.reactivex.Single;

import jp.lorbeza.service.model.BannerVideo;
import jp.lorbeza.service.model.UserPurchasesHistoriesResponse;
import jp.lorbeza.usecase.data.ConceptFloatingBannerInfo;
import jp.lorbeza.usecase.data.FurusatoBanners;
import jp.lorbeza.usecase.data.HomeKoto;
import jp.lorbeza.usecase.data.LoginCheck;
import jp.lorbeza.usecase.data.RecommendCoupons;
import jp.lorbeza.usecase.data.RecommendPrShops;
import jp.lorbeza.usecase.data.RouletteTicketInfo;

import kotlin.coroutines.Continuation;

/** The interface Home api service. */
public interface HomeApiService {

  /**
   * Fetch banner video.
   *
   * @return the single
   */
  @GET("v1/banner/video")
  public abstract Single<BannerVideo> fetchBannerVideo();

  /**
   * Fetch floating banner.
   *
   * @return the single
   */
  @GET("v1/concept/floatingBanner")
  public abstract Single<ConceptFloatingBannerInfo> fetchFloatingBanner();

  /**
   * Fetch furusato banners.
   *
   * @return the single
   */
  @GET("v1/banner/furusato")
  public abstract Single<FurusatoBanners> fetchFurusatoBanners();

  /**
   * Fetch koto banner.
   *
   * @return the single
   */
  @GET("v1/banner/koto")
  public abstract Single<HomeKoto> fetchKotoBanner();

  /**
   * Fetch login check.
   *
   * @return the single
   */
  @GET("v1/user/loginCheck")
  public abstract Single<LoginCheck> fetchLoginCheck();

  /**
   * Fetch recommend coupons.
   *
   * @param adId the ad id
   * @return the single
   */
  @GET("v1/coupon/recommend")
  public abstract Single<RecommendCoupons> fetchRecommendCoupons(@Query("ad_id") String adId);

  /**
   * Fetch recommend shops.
   *
   * @param adId the ad id
   * @return the single
   */
  @GET("v1/recommend/shop")
  public abstract Single<RecommendPrShops> fetchRecommendShops(@Query("ad_id") String adId);

  /**
   * Fetch roulette ticket.
   *
   * @return the single
   */
  @GET("v1/roulette/ticket")
  public abstract Single<RouletteTicketInfo> fetchRouletteTicket();

  /**
   * Fetch purchase histories.
   *
   * @param isFirstFetch the is first fetch
   * @param page the page
   * @param keyword the keyword
   * @param filterYear the filter year
   * @param continuation the continuation
   * @return the object
   */
  @GET("v1/user/purchases/histories")
  public abstract Object fetchPurchaseHistories(@Query("is_first_fetch") boolean isFirstFetch, @Query("page") int page, @Query("keyword") String keyword, @Query("filter_year") Integer filterYear, Continuation<? super UserPurchasesHistoriesResponse> continuation);
}
