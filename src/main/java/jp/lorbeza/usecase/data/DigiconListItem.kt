/*
 * A list item that extends ListItem with a content type and an optional age-restriction label, and
 * can be serialized. It is immutable: changing the favorite flag builds a new item that copies
 * every other field.
 */
package jp.lorbeza.usecase.data

import java.io.Serializable
import jp.lorbeza.service.model.ItemInfo

/**
 * Each shared field is passed to ListItem by name. The trailing positional null fills ListItem's
 * last constructor parameter, which this class never sets.
 */
class DigiconListItem(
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
        point: ListItem.Point,
        shop: ListItem.Shop,
        limitedStatus: ListItem.LimitedStatus,
        bestsellerFlg: Boolean,
        evUrl: String?,
        review: ListItem.Review?,
        val digiconType: DigiconType,
        val restrictionAgeLabel: String?
) : ListItem(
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
        sessionId = sessionId,
        point = point,
        shop = shop,
        limitedStatus = limitedStatus,
        bestsellerFlg = bestsellerFlg,
        evUrl = evUrl,
        review = review,
        null
), Serializable {

    /**
     * The content type is decoded from a string code by create(), and any code it does not
     * recognise becomes UNKNOWN.
     */
    enum class DigiconType {
        BOOK_PASS,
        VIDEO_PASS,
        UTA_PASS,
        UNKNOWN;

        companion object {
            // Maps the one-letter type code to a digicon type
            fun create(type: String): DigiconType {
                // The match is exact and case-sensitive. For example, "M" gives UTA_PASS, while
                // "m" or "BV" fall through to UNKNOWN.
                return when (type) {
                    "B" -> BOOK_PASS
                    "V" -> VIDEO_PASS
                    "M" -> UTA_PASS
                    else -> UNKNOWN
                }
            }
        }
    }

    /**
     * This overrides the ListItem version with a DigiconListItem return type, so callers keep the
     * subtype. Only isFavorite changes, and the existing favorite registerDate is carried over.
     */
    override fun updateFavorite(isFavorite: Boolean): DigiconListItem {
        // No constructor parameter has a default. A field added to the constructor must therefore
        // also be passed here, or this call will not compile.
        return DigiconListItem(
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
                point = this.point,
                shop = this.shop,
                limitedStatus = this.limitedStatus,
                bestsellerFlg = this.bestsellerFlg,
                evUrl = this.evUrl,
                review = this.review,
                digiconType = this.digiconType,
                restrictionAgeLabel = this.restrictionAgeLabel
        )
    }
}
