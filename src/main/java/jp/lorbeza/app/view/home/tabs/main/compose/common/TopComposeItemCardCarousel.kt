/*
 * Shows a horizontally scrolling, bordered row of item cards in which every card has the same
 * height. A SubcomposeLayout first composes and measures each card in its own slot only to find
 * the tallest height. It then composes the real row at that fixed height and stretches each card
 * to fill it. A click reports the item together with its list position, and the private sample
 * items at the end supply preview data.
 */
package jp.lorbeza.app.view.home.tabs.main.compose.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import jp.lorbeza.app.view.compose.theme.AppTheme
import jp.lorbeza.service.model.SimpleItem
import jp.lorbeza.usecase.data.ListItem

/**
 * The three flags go unchanged to both the measuring copy and the displayed copy of each card, so
 * the measured height matches what is drawn.
 */
@Composable
fun TopComposeItemCardCarousel(
    itemList: List<ListItem>,
    onClickItem: (ListItem, Int) -> Unit,
    isPoint: Boolean = false,
    isOffRate: Boolean = false,
    isPontapassPointUpSelect: Boolean = false,
) {
    // Remembered so the scroll position survives recomposition.
    val scrollState = rememberScrollState()

    // Scrolling is applied before the padding and border, so the padding and border move with the
    // row instead of staying fixed in the viewport.
    Box(
        modifier = Modifier
            .horizontalScroll(scrollState)
            .padding(horizontal = 16.dp)
            .border(
                border = BorderStroke(1.dp, AppTheme.colors.border),
                shape = AppTheme.shapes.border,
            ),
    ) {
        // Subcomposition lets the tallest card's height be known before the row that uses it is
        // composed, at the cost of composing every card twice per pass.
        SubcomposeLayout { constraints: Constraints ->
            // Measure every card first so that the row can take the height of the tallest one.
            val maxHeight = itemList
                .mapIndexed { index, item ->
                    subcompose(slotId = "measure_$index") {
                        // Only the slot's first measurable is measured, and it is never placed.
                        // For cards of 120, 180 and 150 px, maxHeight becomes 180, and an empty
                        // list gives 0.
                        TopComposeItemCard(
                            item = item,
                            isPoint = isPoint,
                            isOffRate = isOffRate,
                            isPontapassPointUpSelect = isPontapassPointUpSelect,
                        )
                    }.first()
                        .measure(constraints).height
                }
                .maxOrNull() ?: 0

            // Measured with the same constraints, whose width is unbounded under horizontalScroll,
            // so the row takes its full content width.
            val rowMeasurable = subcompose(slotId = "content") {
                // The pixel height is converted back to dp for the height modifier. The outer 16
                // dp padding comes on top, so the row is maxHeight plus 32 dp tall.
                Row(
                    modifier = Modifier
                        .padding(16.dp)
                        .height(with(LocalDensity.current) { maxHeight.toDp() }),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // fillMaxHeight stretches each card's box to the shared row height, which is
                    // what evens out the shorter cards.
                    itemList.mapIndexed { index, item ->
                        Box(
                            modifier = Modifier
                                .clickable {
                                    // The index is the item's position in itemList.
                                    onClickItem(item, index)
                                }
                                .fillMaxHeight(),
                        ) {
                            TopComposeItemCard(
                                item = item,
                                isPoint = isPoint,
                                isOffRate = isOffRate,
                                isPontapassPointUpSelect = isPontapassPointUpSelect,
                            )
                        }
                    }
                }
            }.first()
                .measure(constraints)

            // The layout takes the row's measured size, so the scroll range follows the row width.
            layout(
                rowMeasurable.width,
                rowMeasurable.height,
            ) {
                rowMeasurable.place(0, 0)
            }
        }
    }
}

// Sample items for previewing the carousel.
private val sampleItem = SimpleItem(
    0L,
    "",
    1000000L,
    listOf("KS", "S", "PS"),
    null,
    null,
    null,
    null,
    SimpleItem.Image(
        "1ビスケットブラック",
        "https://images.example/item/3_1_1.jpg",
        "https://images.example/item/3_1_1.jpg",
    ),
    SimpleItem.TimeSale(
        true,
        "RS",
        1000000L,
        "",
        "",
        "20%OFF",
    ),
    SimpleItem.DualPrice(
        "",
        100L,
        "",
    ),
    SimpleItem.Point(
        0,
        "",
        "20",
    ),
    null,
    SimpleItem.Shop(
        0,
        "shop",
        null,
        null,
    ),
    "au",
    true,
)

/**
 * Reuses sampleItem's fields, except that the last Point argument is null and the string just
 * before bestsellerFlg is empty.
 */
private val sampleItemAlt = SimpleItem(
    sampleItem.seqExhibitId,
    sampleItem.name,
    sampleItem.price,
    sampleItem.itemStatuses,
    null,
    null,
    null,
    null,
    sampleItem.image,
    sampleItem.timesale,
    sampleItem.dualPrice,
    SimpleItem.Point(
        0,
        "",
        null,
    ),
    null,
    sampleItem.shop,
    "",
    sampleItem.bestsellerFlg,
)

/**
 * Like sampleItemAlt, but with two statuses instead of three, no dual price, and bestsellerFlg
 * false.
 */
private val sampleItemNoDualPrice = SimpleItem(
    sampleItem.seqExhibitId,
    sampleItem.name,
    sampleItem.price,
    listOf("KS", "PS"),
    null,
    null,
    null,
    null,
    sampleItem.image,
    sampleItem.timesale,
    null,
    SimpleItem.Point(
        0,
        "",
        null,
    ),
    null,
    sampleItem.shop,
    "",
    false,
)
