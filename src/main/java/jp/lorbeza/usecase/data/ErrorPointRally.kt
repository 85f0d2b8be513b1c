/*
 * Point rally UI state for the error case. The status is fixed to UNKNOWN and the banner flag is
 * passed through.
 */
package jp.lorbeza.usecase.data

data class ErrorPointRally(
        val isLoading: Boolean = false,
        val pointBackAffiliateBanner: Boolean
) : UIPointRally(status = PointRally.Status.UNKNOWN, pointBackAffiliateBanner = pointBackAffiliateBanner)
