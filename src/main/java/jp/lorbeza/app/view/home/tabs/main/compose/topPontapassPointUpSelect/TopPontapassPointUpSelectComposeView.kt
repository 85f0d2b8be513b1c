/*
 * Builds the Compose layout for one home-tab block: MainContent collects a StateFlow of
 * PontapassPointUpSelectList and stacks a main header, a sub header, an item carousel and a footer
 * in one Column inside TopComposeRoot. Taps on items and on the footer are not handled here; they
 * are forwarded through the onClickItem and onClickFooter lambdas supplied by the caller. Header
 * texts and icons come from resources, so only the carousel depends on the flow's items. The file
 * also defines sample SimpleItem and ListItem values that differ mainly in pppdPontaPlusBasicRate.
 */
package jp.lorbeza.app.view.home.tabs.main.compose.topPontapassPointUpSelect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.lorbeza.app.R
import jp.lorbeza.app.view.home.tabs.main.compose.common.TopComposeFooter
import jp.lorbeza.app.view.home.tabs.main.compose.common.TopComposeHeader
import jp.lorbeza.app.view.home.tabs.main.compose.common.TopComposeHeaderTitle
import jp.lorbeza.app.view.home.tabs.main.compose.common.TopComposeItemCardCarousel
import jp.lorbeza.app.view.home.tabs.main.compose.common.TopComposeRoot
import jp.lorbeza.service.model.SimpleItem
import jp.lorbeza.usecase.data.ListItem
import jp.lorbeza.usecase.data.PontapassPointUpSelectList
import kotlinx.coroutines.flow.StateFlow

@Composable
private fun MainContent(
    pontapassPointUpSelectState: StateFlow<PontapassPointUpSelectList>,
    onClickItem: (ListItem, Int) -> Unit,
    onClickFooter: () -> Unit,
) {
    // collectAsState turns the flow into Compose state, so each newly emitted list recomposes this
    // content and the carousel gets the latest items. The StateFlow's current value is used for
    // the first frame.
    val pontapassPointUpSelectList by pontapassPointUpSelectState.collectAsState()
    TopComposeRoot(
        topHeader = {
            Column {
                MainHeader()
                SubHeader()
                Carousel(pontapassPointUpSelectList.items, onClickItem)
                Footer(onClickFooter)
            }
        }
    )
}

@Composable
private fun MainHeader() {
    // Only the title and description texts and their line and spacing settings are set here, so
    // every other style falls back to TopComposeHeaderTitle's parameter defaults. SubHeader, by
    // contrast, overrides the icon and font settings.
    TopComposeHeader(
        content = {
            TopComposeHeaderTitle(
                titleIconRes = R.drawable.icon_top_pontapass_point_up_select,
                title = stringResource(R.string.home_main_pontapass_select_title),
                titleMaxLines = 2,
                titleLineHeight = 22.sp,
                description = stringResource(R.string.home_main_pontapass_select_description),
                descriptionMaxLines = 4,
                descriptionLetterSpacing = 0.4.sp,
            )
        },
    )
}

@Composable
private fun SubHeader() {
    // Top padding is overridden to zero, which no other header in this file does. No description
    // is passed, so this header carries only a title, styled smaller than MainHeader's with a 16dp
    // icon and 13sp SemiBold text.
    TopComposeHeader(
        paddingTop = 0.dp,
        content = {
            TopComposeHeaderTitle(
                titleIconSize = 16.dp,
                titleIconMargin = PaddingValues(8.dp),
                titleFontSize = 13.sp,
                titleFontWeight = FontWeight.SemiBold,
                titleLetterSpacing = 0.1.sp,
                title = stringResource(R.string.home_main_pontapass_select_product_description),
            )
        },
    )
}

@Composable
private fun Carousel(
    itemList: List<ListItem>,
    onClickItem: (ListItem, Int) -> Unit,
) {
    // The item list and the click lambda pass straight through. The lambda receives the tapped
    // ListItem and an Int whose meaning is set by TopComposeItemCardCarousel. The restock reminder
    // is switched on for this block.
    TopComposeItemCardCarousel(
        itemList = itemList,
        onClickItem = onClickItem,
        true,
        isShowRestockReminder = true,
    )
}

@Composable
private fun Footer(
    onClickFooter: () -> Unit
) {
    // The footer text is passed as the first positional argument, and a tap calls onClickFooter.
    TopComposeFooter(
        stringResource(R.string.home_main_pontapass_select_footer),
        onClickFooter = onClickFooter
    )
}

/**
 * Base SimpleItem whose fields the ListItem samples below copy.
 */
private val sampleItem = SimpleItem(
    seqExhibitId = 0L,
    name = "渋谷のおいしい天然水渋谷のおいしい天然水渋谷のおいしい天然水",
    price = 1000000,
    itemStatuses = listOf(
        "KS",
        "S",
        "PS",
        "TS",
        "PB",
        "PC",
    ),
    thankyouShopMessage = "サンキュー配送",
    pppdPontaBenefitMessage = "1,000P(1%)",
    image = SimpleItem.Image(
        "1ビスケットブラック",
        "https://images.example/FR_MA_0130/319/297786/3_1_1.jpg",
        "https://images.example/FR_MA_0130/319/297786/3_1_1.jpg",
    ),
    timesale = SimpleItem.TimeSale(
        timesaleFlg = true,
        timesaleType = "RS",
        timesaleCarriageFree = 1000000L,
        timesaleLinkUrl = "",
        timesaleEndDate = "",
        labelText = "20%OFF",
    ),
    dualPrice = null,
    point = SimpleItem.Point(
        point = 0,
        pointRate = "",
        pppdPontaPlusBasicRate = "20",
    ),
    shippingLabelText = null,
    shop = SimpleItem.Shop(
        shopId = 0,
        shopCode = "shop",
        null,
        null,
    ),
    otherCareer = "au",
    bestsellerFlg = true,
)

/**
 * Keeps sampleItem's fields except otherCareer, which is set blank; pppdPontaPlusBasicRate stays
 * "20" through the shared sampleItem.point.
 */
private val pointUp20Item = ListItem(
    SimpleItem(
        seqExhibitId = sampleItem.seqExhibitId,
        name = sampleItem.name,
        price = sampleItem.price,
        itemStatuses = sampleItem.itemStatuses,
        image = sampleItem.image,
        timesale = sampleItem.timesale,
        dualPrice = sampleItem.dualPrice,
        point = sampleItem.point,
        shippingLabelText = null,
        shop = sampleItem.shop,
        otherCareer = "",
        bestsellerFlg = sampleItem.bestsellerFlg,
        thankyouShopMessage = sampleItem.thankyouShopMessage,
        pppdPontaBenefitMessage = sampleItem.pppdPontaBenefitMessage,
    )
)

/**
 * Differs from pointUp20Item in its Point, whose pppdPontaPlusBasicRate is "15". It also leaves
 * thankyouShopMessage unset, so the SimpleItem constructor's default applies.
 */
private val pointUp15Item = ListItem(
    SimpleItem(
        seqExhibitId = sampleItem.seqExhibitId,
        name = sampleItem.name,
        price = sampleItem.price,
        itemStatuses = sampleItem.itemStatuses,
        image = sampleItem.image,
        timesale = sampleItem.timesale,
        dualPrice = sampleItem.dualPrice,
        point = SimpleItem.Point(
            point = 0,
            pointRate = "",
            pppdPontaPlusBasicRate = "15",
        ),
        shippingLabelText = null,
        shop = sampleItem.shop,
        otherCareer = "",
        bestsellerFlg = sampleItem.bestsellerFlg,
        pppdPontaBenefitMessage = sampleItem.pppdPontaBenefitMessage,
    )
)

/**
 * Like pointUp15Item, but with a null pppdPontaPlusBasicRate, covering an item that has no rate.
 */
private val pointUpNoPointItem = ListItem(
    SimpleItem(
        seqExhibitId = sampleItem.seqExhibitId,
        name = sampleItem.name,
        price = sampleItem.price,
        itemStatuses = sampleItem.itemStatuses,
        image = sampleItem.image,
        timesale = sampleItem.timesale,
        dualPrice = sampleItem.dualPrice,
        point = SimpleItem.Point(
            point = 0,
            pointRate = "",
            pppdPontaPlusBasicRate = null,
        ),
        shippingLabelText = null,
        shop = sampleItem.shop,
        otherCareer = "",
        bestsellerFlg = sampleItem.bestsellerFlg,
        pppdPontaBenefitMessage = sampleItem.pppdPontaBenefitMessage,
    )
)

/**
 * Holds four entries, with the same pointUp15Item instance at indexes 1 and 3.
 */
private val sampleItemList = listOf(
    pointUp20Item,
    pointUp15Item,
    pointUpNoPointItem,
    pointUp15Item,
)
