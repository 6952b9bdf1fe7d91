/*
 * Renders one district as a fixed-size card in a lazy list. The caller builds it with the grouped
 * listings, a fallback photo pool, gradient palettes, a slots map and a click callback, then calls
 * it with an item index. Each call picks a photo, a gradient and labels for that index. It stacks
 * the image or DistrictPicture, a darkening overlay and the text in one Box, and reports a tap
 * with the whole name-and-listings pair.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.model.Dacha

/**
 * Holds the district entries that invoke reads by index; tints must be non-empty because the
 * palette is chosen by modulo.
 */
class DistrictRowItem(
    private val items: List<Pair<String, List<Dacha>>>,
    private val pool: List<String>,
    private val tints: List<List<Color>>,
    private val onClick: (Pair<String, List<Dacha>>) -> Unit,
    private val slots: Map<String, String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // i must be a valid index into items; the pair is kept whole so onClick receives the same
        // object.
        val pair = items[i]
        val (name, list) = pair
        // First photo of any listing, otherwise a pool entry picked by the district name's hash
        val firstReal = list.firstNotNullOfOrNull { it.photos.firstOrNull() }
        val url = firstReal ?: run {
            // An empty pool divides by 1, and getOrNull then yields null; for example, hash 10
            // with four pool entries picks index 2.
            val idx = Math.abs(name.hashCode()) % (pool.size.takeIf { it > 0 } ?: 1)
            pool.getOrNull(idx)
        }
        // Palettes cycle: with three tints, item 4 gets tints[1].
        val gradient = tints[i % tints.size]
        val shape = RoundedCornerShape(22.dp)

        Box(
            modifier = Modifier
                .width(150.dp).height(112.dp)
                .clip(shape)
                .background(Brush.linearGradient(gradient))
                .clickable { onClick(pair) }
        ) {
            // When there is no photo URL, the card falls back to DistrictPicture with the slots
            // map.
            if (url != null) AsyncImage(ApiClient.photoUrl(url), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else DistrictPicture(
                name = name,
                slots = slots,
                modifier = Modifier.fillMaxSize()
            )
            // Drawn after the image so it darkens the lower part, from transparent at 120 px to
            // 72% black, which keeps the white text readable.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = .72f)
                            ),
                            startY = 120f
                        )
                    )
            )
            // Nomi va sonlar
            Column(
                Modifier.align(Alignment.BottomStart).padding(12.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    name,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // The count shown is the number of listings in this district.
                Text(
                    "${list.size} ta e'lon",
                    color = Color.White.copy(alpha = .85f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
