/*
 * Draws the small and large badge labels for main-tab content, chosen by a TopComposeLabelType
 * value passed to TopComposeLabel. The public entry point hands each type to one private
 * composable. Each of these wraps a single Text in a Surface whose fixed height, theme shape and
 * theme colours give the badge its look. Most variants take optional text and fall back to a
 * string resource when it is null. The point badge instead draws nothing for null or blank text,
 * and the premium badge always uses its own two resource strings.
 */
package jp.lorbeza.app.view.home.tabs.main.compose.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import jp.lorbeza.app.R
import jp.lorbeza.app.view.compose.theme.AppTheme

/**
 * セール
 */
@Composable
private fun SmallSale(text: String? = null) {
    // Fixed 16dp height with wrapContentWidth, so the badge grows sideways with the text and its
    // 4dp side padding, never vertically.
    Surface(
        modifier = Modifier
            .wrapContentWidth()
            .height(16.dp),
        shape = AppTheme.shapes.label,
        color = AppTheme.colors.saleBackground,
        contentColor = AppTheme.colors.onLabel,
    ) {
        Row {
            // Null text falls back to the sale resource string, but an empty string is shown as is
            // and leaves only the padding.
            Text(
                text = text ?: stringResource(id = R.string.subscribe_list_rr_sale),
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .align(Alignment.CenterVertically),
                style = AppTheme.typography.pointLabel,
            )
        }
    }
}

/**
 * ポイント
 */
@Composable
private fun SmallPoint(text: String? = null) {
    // Unlike the other variants, there is no fallback string here. Null or blank text, such as "
    // ", emits no composable at all, so the caller's layout gets no empty 19dp box.
    if (text.isNullOrBlank()) {
        return
    }
    // At 19dp this badge is 3dp taller than the other small badges, which matters if they sit side
    // by side in one row.
    Surface(
        modifier = Modifier
            .wrapContentWidth()
            .height(19.dp),
        shape = AppTheme.shapes.label,
        color = AppTheme.colors.pointBackground,
        contentColor = AppTheme.colors.point,
    ) {
        Row {
            Text(
                text = text,
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .align(Alignment.CenterVertically),
                style = AppTheme.typography.pointLabel,
            )
        }
    }
}

/**
 * ベストセラー
 */
@Composable
private fun SmallBestsaller(text: String? = null) {
    Surface(
        modifier = Modifier
            .wrapContentWidth()
            .height(16.dp),
        shape = AppTheme.shapes.label,
        color = AppTheme.colors.bestsellerBackground,
        contentColor = AppTheme.colors.onLabel,
    ) {
        Row {
            // The fallback comes from its own resource. Apart from the colours, only the text
            // style differs from the sale badge.
            Text(
                text = text ?: stringResource(id = R.string.bestsaller),
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .align(Alignment.CenterVertically),
                style = AppTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * 削減額セール
 */
@Composable
private fun SmallReductionSale(text: String? = null) {
    // An end x of positive infinity is resolved by Compose to the width of the drawn area. The
    // gradient therefore runs left to right from accent to primary across the whole badge, however
    // wide the text makes it.
    val gradient = Brush.linearGradient(colors = listOf<Color>(
        AppTheme.colors.accent,
        AppTheme.colors.primary
    ),
        start = Offset(0.0F, 0.0F), end = Offset(Float.POSITIVE_INFINITY, 0.0F
    ))
    // clip comes before background, so the gradient is painted inside the label shape. Swapping
    // the two would leave square gradient corners. The Surface colour is Transparent so its own
    // fill does not cover the gradient.
    Surface(
        modifier = Modifier
            .wrapContentWidth()
            .height(16.dp)
            .clip(AppTheme.shapes.label)
            .background(brush = gradient),
        color = Color.Transparent,
        contentColor = AppTheme.colors.onLabel,
    ) {
        Row {
            Text(
                text = text ?: stringResource(id = R.string.price_reduction_sale_title),
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .align(Alignment.CenterVertically),
                style = AppTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * プレミアム
 */
@Composable
private fun LargePremium() {
    // Two spans with different colours make up the text. The primary part uses primaryText and the
    // accent part uses premiumAccent, so the badge reads as one string in two colours.
    val annotatedText = buildAnnotatedString {
        withStyle(
            style = SpanStyle(
                color = AppTheme.colors.primaryText,
            )
        ) {
            append(stringResource(id = R.string.top_compose_label_large_premium_area_primary))
        }
        withStyle(
            style = SpanStyle(
                color = AppTheme.colors.premiumAccent,
            )
        ) {
            append(stringResource(id = R.string.top_compose_label_large_premium_area_accent))
        }
    }
    // A fixed 120x24dp size, unlike the small badges, so the text is centred rather than padded.
    // Text longer than the width is constrained by the 120dp box.
    Surface(
        modifier = Modifier
            .width(120.dp)
            .height(24.dp),
        shape = AppTheme.shapes.premiumLabel,
        color = AppTheme.colors.premiumBackground,
        contentColor = AppTheme.colors.premiumAccent,
        border = BorderStroke(1.dp, AppTheme.colors.premiumBorder),
    ) {
        Box {
            Row(
                modifier = Modifier
                    .align(Alignment.Center),
            ) {
                // The color argument sets the default for unstyled text, but both spans set their
                // own colour, so the span colours are what show.
                Text(
                    text = annotatedText,
                    modifier = Modifier
                        .align(Alignment.CenterVertically),
                    color = AppTheme.colors.primaryText,
                    style = AppTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * 限定ラベル
 */
@Composable
private fun LargeAu(text: String? = null) {
    // Same fixed 120x24dp size as the other large badges, with a solid limitedBackground instead
    // of a border or gradient.
    Surface(
        modifier = Modifier
            .width(120.dp)
            .height(24.dp),
        shape = AppTheme.shapes.label,
        color = AppTheme.colors.limitedBackground,
        contentColor = AppTheme.colors.onLabel,
    ) {
        Box {
            Text(
                text = text ?: stringResource(id = R.string.top_compose_label_large_au_only),
                modifier = Modifier
                    .align(Alignment.Center),
                style = AppTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * 削減額ポイント
 */
@Composable
private fun LargeReductionPoint(text: String? = null) {
    // Builds three spans: a small-size prefix, a larger labelEmphasis-size middle part, and a
    // small-size suffix. Only the middle part comes from the text argument.
    val annotatedText = buildAnnotatedString {
        withStyle(
            style = SpanStyle(
                fontSize = AppTheme.typography.labelSmall.fontSize,
            )
        ) {
            append(stringResource(id = R.string.top_compose_label_large_reduction_point_alpha))
        }
        withStyle(
            style = SpanStyle(
                fontSize = AppTheme.typography.labelEmphasis.fontSize,
            )
        ) {
            // When text is null, the middle span falls back to a resource string, while the prefix
            // and suffix stay the same.
            append(text ?: stringResource(id = R.string.subscribe_list_rr_point_limited))
        }
        withStyle(
            style = SpanStyle(
                fontSize = AppTheme.typography.labelSmall.fontSize,
            )
        ) {
            append(stringResource(id = R.string.top_compose_label_large_reduction_point_omega))
        }
    }
    val gradient = Brush.linearGradient(
        colors = listOf<Color>(
            AppTheme.colors.accent,
            AppTheme.colors.primary
        ),
        start = Offset(0.0F, 0.0F), end = Offset(Float.POSITIVE_INFINITY, 0.0F
        ))

    // Same clip-then-background order as the small reduction badge, so the gradient follows the
    // label shape inside a fixed 120x24dp box.
    Surface(
        modifier = Modifier
            .width(120.dp)
            .height(24.dp)
            .clip(AppTheme.shapes.label)
            .background(brush = gradient),
        color = Color.Transparent,
        contentColor = AppTheme.colors.onLabel,
    ) {
        Box {
            Row(
                modifier = Modifier
                    .align(Alignment.Center),
            ) {
                // The line height is given in dp and converted to sp with the current density. It
                // therefore stays 14dp however the font size is scaled, which keeps the mixed-size
                // spans within the 24dp height.
                Text(
                    text = annotatedText,
                    modifier = Modifier
                        .align(Alignment.CenterVertically),
                    style = AppTheme.typography.labelSmall.copy(
                        lineHeight = with(LocalDensity.current) { 14.dp.toSp() },
                    ),
                )
            }
        }
    }
}

/**
 * PR
 */
@Composable
private fun PR(text: String? = null) {

    // Here the fill uses the onLabel colour and the text uses prText, with a 1dp border from the
    // theme border colour.
    Surface(
        modifier = Modifier
            .wrapContentWidth()
            .height(16.dp),
        shape = AppTheme.shapes.label,
        color = AppTheme.colors.onLabel,
        contentColor = AppTheme.colors.prText,
        border = BorderStroke(1.dp, AppTheme.colors.border),
    ) {
        Row {
            Text(
                text = text ?: stringResource(id = R.string.product_list_pr),
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .align(Alignment.CenterVertically),
                style = AppTheme.typography.prLabel,
            )
        }
    }
}

/**
 * 商品ラベル
 * @param labelType ラベルタイプ
 * @param text ラベルテキスト
 */
@Composable
fun TopComposeLabel(labelType: TopComposeLabelType, text: String? = null) {
    // Each type value selects exactly one private composable. Other than SMALL_POINT and
    // LARGE_PREMIUM, the text passed here decides whether the default resource string or custom
    // text is shown.
    when (labelType) {
        TopComposeLabelType.SMALL_SALE -> SmallSale(text)
        TopComposeLabelType.SMALL_POINT -> SmallPoint(text)
        TopComposeLabelType.SMALL_BESTSELLER -> SmallBestsaller(text)
        TopComposeLabelType.SMALL_REDUCTION_SALE -> SmallReductionSale(text)
        TopComposeLabelType.LARGE_PREMIUM -> LargePremium()
        TopComposeLabelType.LARGE_AU -> LargeAu(text)
        TopComposeLabelType.LARGE_REDUCTION_POINT -> LargeReductionPoint(text)
        TopComposeLabelType.PR -> PR()
        else -> Unit
    }
}
