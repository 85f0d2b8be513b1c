/*
 * An open Item subclass that adds the issued points, the point-rate text and an optional shop
 * name. Changing the favorite flag returns a new copy instead of mutating the item. empty() builds
 * a placeholder with zero amounts.
 */
package jp.lorbeza.usecase.data

import jp.lorbeza.service.model.ItemInfo

/**
 * Only the base fields go to Item. issuePoint, pointRate and shopName exist only on this class.
 */
open class HorizonListItem(
        seqExhibitId: Long,
        name: String,
        imageUrl: String?,
        price: Long,
        favorite: Item.Favorite,
        status: List<Item.STATUS>?,
        premiumCertMessage: String?,
        thankyouShopMessage: String?,
        pontaBenefitMessage: String?,
        pppd: ItemInfo.PPPD?,
        timeSale: Item.TimeSale?,
        steadySale: Item.SteadySale?,
        sessionId: String?,
        val issuePoint: Long,
        val pointRate: String,
        val shopName: String?
) : Item(
        seqExhibitId = seqExhibitId,
        name = name,
        imageUrl = imageUrl,
        price = price,
        favorite = favorite,
        status = status,
        premiumCertMessage = premiumCertMessage,
        thankyouShopMessage = thankyouShopMessage,
        pontaBenefitMessage = pontaBenefitMessage,
        pppd = pppd,
        timeSale = timeSale,
        steadySale = steadySale,
        sessionId = sessionId
) {
    /**
     * The result is always a plain HorizonListItem. If a subclass does not override this, calling
     * it on that subclass drops the subclass's own fields and type.
     */
    open fun updateFavorite(isFavorite: Boolean): HorizonListItem {
        // The favorite keeps its registerDate, and every other field is copied unchanged.
        return HorizonListItem(
                seqExhibitId = this.seqExhibitId,
                name = this.name,
                imageUrl = this.imageUrl,
                price = this.price,
                favorite = Item.Favorite(isFavorite = isFavorite, registerDate = this.favorite.registerDate),
                status = this.status,
                premiumCertMessage = this.premiumCertMessage,
                thankyouShopMessage = this.thankyouShopMessage,
                pontaBenefitMessage = this.pontaBenefitMessage,
                pppd = this.pppd,
                timeSale = this.timeSale,
                steadySale = this.steadySale,
                sessionId = this.sessionId,
                issuePoint = this.issuePoint,
                pointRate = this.pointRate,
                shopName = this.shopName
        )
    }

    companion object {
        /**
         * Each call returns a new placeholder. The ids, price and issuePoint are 0, and the item
         * is not a favorite, with a null registerDate. The optional fields are null. The non-null
         * name and pointRate are empty strings.
         */
        fun empty() = HorizonListItem(
                seqExhibitId = 0L,
                name = "",
                imageUrl = null,
                price = 0L,
                favorite = Item.Favorite(false, null),
                status = null,
                premiumCertMessage = null,
                thankyouShopMessage = null,
                pontaBenefitMessage = null,
                pppd = null,
                timeSale = null,
                steadySale = null,
                sessionId = null,
                issuePoint = 0L,
                pointRate = "",
                shopName = null
        )
    }
}
