/*
 * Renders a 120dp-wide product card for a ListItem and the price, point and shipping pieces it is
 * built from. TopComposeItemCard stacks the image, an optional limited-status label, the name, an
 * optional sale label, then PriceDisplay, Point and ShipFree in that order. The caller's
 * isPontapassPointUpSelect flag is passed to both PriceDisplay and Point; when set, it hides the
 * struck-through usual price, forces the normal price color, and swaps the point line for a
 * benefit-message label. The sample values at the end build ListItem fixtures from one SimpleItem,
 * varying price, points, time sale and dual price.
 */
package jp.lorbeza.app.view.home.tabs.main.compose.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import jp.lorbeza.app.view.compose.theme.AppTheme
import jp.lorbeza.service.model.SimpleItem
import jp.lorbeza.usecase.data.ListItem
import util.formatPoint
import util.formatPrice
import util.formatPriceText
import util.toRateOrNull

@Composable
fun TopComposeItemCard(
    item: ListItem,
    isPoint: Boolean = false,
    isOffRate: Boolean = false,
    isPontapassPointUpSelect: Boolean = false,
) {
    Column(
        modifier = Modifier.width(120.dp),
    ) {
        TopComposeImage(
            modifier = Modifier.size(120.dp),
            url = item.imageUrl,
            contentDescription = "",
        )
        // Only AU and PREMIUM get a label, and the 8dp spacer is emitted with the label so other
        // statuses leave no gap above the name.
        when (item.limitedStatus) {
            ListItem.LimitedStatus.AU -> {
                Spacer(modifier = Modifier.size(8.dp))
                TopComposeLabel(labelType = TopComposeLabelType.LARGE_AU)
            }
            ListItem.LimitedStatus.PREMIUM -> {
                Spacer(modifier = Modifier.size(8.dp))
                TopComposeLabel(labelType = TopComposeLabelType.LARGE_PREMIUM)
            }
            else -> {}
        }
        ItemName(
            modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
            itemName = item.name,
        )
        // The sale label needs both the caller's isOffRate flag and a non-null saleLabelText; the
        // 6dp spacer below it appears only when the label does.
        if (isOffRate) {
            item.saleLabelText?.let {
                TopComposeLabel(labelType = TopComposeLabelType.SMALL_SALE, text = it)
                Spacer(modifier = Modifier.size(6.dp))
            }
        }
        PriceDisplay(item = item, isPontapassPointUpSelect = isPontapassPointUpSelect)
        Point(isPoint = isPoint, item = item, isPontapassPointUpSelect = isPontapassPointUpSelect)
        ShipFree(item = item, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Caps the name at two lines and ends overflow with an ellipsis, so long names keep the card's
 * vertical layout bounded.
 */
@Composable
fun ItemName(
    itemName: String,
    modifier: Modifier = Modifier
) {
    Text(
        modifier = modifier,
        text = itemName,
        color = AppTheme.color.text50,
        style = AppTheme.typography.captionStyleMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun UsualPrice(usualPrice: String?) {
    // A null price draws nothing at all, which is the case in PriceDisplay whenever the item has
    // no timeSale.
    if (usualPrice == null) return
    Text(
        text = buildAnnotatedString {
            append(usualPrice.formatPriceText())
            append("円")
        },
        style = AppTheme.typography.usualPriceStyle.copy(
            color = AppTheme.color.text10,
            textDecoration = TextDecoration.LineThrough
        )
    )
}

@Composable
private fun Point(
    isPoint: Boolean,
    item: ListItem,
    isPontapassPointUpSelect: Boolean
) {
    // Cards built with the default isPoint = false show no point information at all.
    if (isPoint.not()) return

    // With the caller's flag set, the function always returns here, so the issue-point text below
    // is never drawn. A null or blank benefit message shows nothing, spacers included.
    if (isPontapassPointUpSelect) {
        item.pppdPontaBenefitMessage.takeIf { it.isNullOrBlank().not() }?.let {
            Spacer(modifier = Modifier.size(2.dp))
            TopComposeLabel(labelType = TopComposeLabelType.SMALL_POINT, text = it)
            Spacer(modifier = Modifier.size(4.dp))
        }
        return
    }

    val pointRate = item.point.pointRate.toRateOrNull()
    // Evaluates as (rate != null && rate >= 2) || item flag. For example, a parsed rate of 2 turns
    // the text red, a rate of 1 keeps text50, and the item's own flag turns it red even when the
    // rate cannot be parsed.
    val pointColor = if (pointRate != null && pointRate >= 2 || item.isPontapassPointUpSelect) {
        AppTheme.color.pointRed
    } else {
        AppTheme.color.text50
    }

    val pointTextStyle = when {
        item.isPontapassPointUpSelect -> AppTheme.typography.pointBodyStyleSemiBold.toSpanStyle()
        else -> AppTheme.typography.pointBodyStyleMedium.toSpanStyle()
    }

    Text(
        text = buildAnnotatedString {
            withStyle(style = pointTextStyle) {
                append(item.point.issuePoint.formatPoint())
                append("P")
                // The rate is parsed again here, and the "(n%)" suffix is left off when parsing
                // gives null, so the text becomes e.g. "12P" instead of "12P(3%)".
                item.point.pointRate.toRateOrNull()?.let {
                    append("(${it}%)")
                }
            }
        },
        modifier = Modifier.padding(top = 2.dp),
        color = pointColor,
        style = AppTheme.typography.pointBodyStyleMedium
    )
}

/**
 * isRecommend only enlarges the main price from 17 to 19, and isPontapassPointUpSelect suppresses
 * the time-sale styling. All other content comes from the item.
 */
@Composable
fun PriceDisplay(
    item: ListItem,
    isRecommend: Boolean = false,
    isPontapassPointUpSelect: Boolean = false
) {
    val price = item.price
    val itemUsualPrice = item.timeSale?.usualPrice?.formatPrice()
    val density = LocalDensity.current
    // These are dp values converted to sp through the current density. Dividing by the font scale
    // keeps the price at a fixed on-screen size whatever the user's font-size setting.
    val fontSizeDp = (if (isRecommend) 19 else 17).dp
    val lineHeightDp = (if (isRecommend) 19 else 17).dp

    // The negative spacing overlaps the usual-price line and the price by 1dp, pulling the two
    // rows tightly together.
    Column(
        verticalArrangement = Arrangement.spacedBy((-1).dp),
    ) {
        if (item.isVisibleUsualPrice && !isPontapassPointUpSelect) {
            UsualPrice(usualPrice = itemUsualPrice)
        }
        // The price text takes its color from the surface's content color.
        Surface(
            color = Color.Transparent,
            contentColor = if (item.isTimeSale && !isPontapassPointUpSelect) {
                AppTheme.color.checkOn
            } else {
                AppTheme.color.text50
            }
        ) {
            Text(
                text = buildAnnotatedString {
                    // The number uses the trimmed style sized above, while the currency suffix is
                    // wrapped in the medium number span style, so the two parts can look
                    // different.
                    append(price.formatPrice())
                    withStyle(
                        style = AppTheme.typography.numberDisplayStyleMedium.toSpanStyle()
                    ) {
                        append("円")
                    }
                },
                style = AppTheme.typography.trimmedNotoSans.copy(
                    fontSize = with(density) { fontSizeDp.toSp() },
                    lineHeight = with(density) { lineHeightDp.toSp() }
                )
            )
        }
    }
}

@Composable
fun ShipFree(
    item: ListItem,
    modifier: Modifier = Modifier
) {
    // Items without free shipping add nothing, so the top padding passed in by the caller only
    // applies when the text is shown.
    if (item.isShipFree.not()) return
    Text(
        "送料無料",
        modifier = modifier,
        color = AppTheme.color.checkOn,
        style = AppTheme.typography.bodyStyleMedium
    )
}

/**
 * Fixture data with a time sale whose usual price is above the sale price, several statuses, and a
 * non-blank benefit message, so the sale, usual-price and benefit-label branches have data to
 * show.
 */
private val sampleItem =
    SimpleItem(
        seqExhibitId = 0L,
        name = "渋谷のおいしい天然水渋谷のおいしい天然水渋谷のおいしい天然水",
        price = 10000L,
        itemStatuses = listOf("S", "T", "TS", "PB", "PC"),
        thankyouShopMessage = "サンキュー配送",
        pppdPontaBenefitMessage = "1,000P(10%)",
        image = SimpleItem.Image(
            caption = "1ビスケットブラック",
            thumbnailUrl = "https://images.example/FR_MA_0130/319/297786/3_1_1.jpg",
            originalUrl = "https://images.example/FR_MA_0130/319/297786/3_1_1.jpg",
        ),
        timesale = SimpleItem.TimeSale(
            isDisplay = true,
            itemStatus = "OP",
            usualPrice = 100000,
            displayFrom = "",
            displayTo = "",
            usualPriceTaxIncludingShipping = "10%OFF",
        ),
        dualPrice = null,
        point = SimpleItem.Point(
            pointRate = 100,
            issuePoint = "1",
            inputCampaignRate = null,
        ),
        shop = SimpleItem.Shop(
            seqShopId = 0,
            shopName = "shop",
            shopEvaluationPoint = null,
            shopEvaluationCount = null,
        ),
        bestsellerFlg = false,
    )

private val sampleListItem =
    ListItem(
        item = sampleItem.copy(
            pppdPontaBenefitMessage = sampleItem.pppdPontaBenefitMessage,
            dualPrice = null,
            inputCampaignRate = ""
        )
    )

/**
 * Differs from sampleListItem by a lower price, a different issue point and no thank-you message,
 * which exercises shorter price and point text.
 */
private val sampleListItemPrice1000 =
    ListItem(
        item = sampleItem.copy(
            price = 1000,
            thankyouShopMessage = null,
            pppdPontaBenefitMessage = sampleItem.pppdPontaBenefitMessage,
            point = SimpleItem.Point(
                pointRate = 100,
                issuePoint = "2",
                inputCampaignRate = null,
            ),
            dualPrice = null,
            inputCampaignRate = ""
        )
    )

/**
 * Removes the time sale and sets a dual price with empty or null fields, so the usual price and
 * the time-sale color have no time-sale data to use.
 */
private val sampleListItemDualPrice =
    ListItem(
        item = sampleItem.copy(
            thankyouShopMessage = null,
            pppdPontaBenefitMessage = sampleItem.pppdPontaBenefitMessage,
            timesale = null,
            dualPrice = SimpleItem.DualPrice(
                buyBoxWinningMessage = "",
                dualPriceRate = null,
                priceWithPontaCard = null,
            ),
            inputCampaignRate = ""
        )
    )
