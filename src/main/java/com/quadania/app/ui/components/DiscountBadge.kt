/*
 * Draws the price pieces of a dacha listing: a red percentage badge, and a struck-through
 * single-line price that draws nothing unless the dacha has a discount. Both use the theme's
 * labelSmall style, and amounts go through formatSom, which hands them to Money.full.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.quadania.app.data.model.Dacha
import com.quadania.app.util.Money

/** Red badge showing the discount percentage, e.g. "-40%". */
@Composable
fun DiscountBadge(discount: Int, modifier: Modifier = Modifier) {
    // The caller's modifier applies to this surface, so any outer spacing or alignment wraps the
    // whole red shape.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = Color(0xFFE53935),
    ) {
        // The minus sign comes from the template, not from discount. The padding sits inside the
        // surface, so the red extends around the text.
        Text(
            text = "-$discount%",
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/** Formats an amount in som via [Money.full]. */
fun formatSom(value: Long): String = Money.full(value)

/** The original (struck-through) price — shown only when [dacha.hasDiscount]. */
@Composable
fun StruckOriginalPrice(
    dacha: Dacha,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no composable, so a dacha without a discount takes up no space in the
    // layout.
    if (!dacha.hasDiscount) return
    // Uses one line, so a long formatted amount does not wrap. The caller picks the colour to suit
    // its background.
    Text(
        text = formatSom(dacha.effectivePrice),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        textDecoration = TextDecoration.LineThrough,
        maxLines = 1,
        modifier = modifier,
    )
}
