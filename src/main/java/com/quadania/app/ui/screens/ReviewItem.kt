/*
 * Draws one review for a lazy list position, picking the review from items by index. A header row
 * holds a quote icon, the author name, an optional masked phone and up to five star icons. Below
 * it come the review text, when there is any, and a divider. The header widgets and the body text
 * appear in a fixed order, and optional parts are simply left out rather than shown empty.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quadania.app.data.model.Review
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.ratingGold
import kotlin.ranges.coerceIn

internal class ReviewItem(private val items: List<Review>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws when i is outside the list, so the caller must pass an index within it.
        val review = items[i]
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(
                    imageVector = Icons.Filled.FormatQuote,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.outline,
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = review.authorName, fontWeight = FontWeight.SemiBold)
                // The masked phone appears only when it is neither null nor blank, and it gets a
                // bullet separator in front of it.
                if (!review.authorPhoneMasked.isNullOrBlank()) {
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = "• ${review.authorPhoneMasked}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Clamps the rating so repeat never gets a negative count and never draws more
                // than five stars, for example 7 draws 5 stars and -2 draws none.
                val stars = review.stars.coerceIn(0, 5)
                repeat(stars) { Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(14.dp), tint = ratingGold) }
            }
            // Null or blank text skips both the spacer and the body, so the row has no empty gap.
            if (!review.text.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                // A start padding of 22.dp equals the 16.dp icon plus the 6.dp spacer, so the body
                // text lines up under the author name.
                Text(text = review.text, modifier = Modifier.padding(start = 22.dp), style = MaterialTheme.typography.bodyMedium)
            }
            // The divider closes every review, so each one is separated from the next item, with a
            // 10.dp gap above it.
            Divider(modifier = Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
