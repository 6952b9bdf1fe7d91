/*
 * Renders the booking at a given index of items as a full-width, padded, elevated card whose body
 * comes from BookingCardContent. It takes a LazyItemScope and an index, so it fits a lazy list's
 * per-item content lambda.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadania.app.data.model.BookingRequest

internal class BookingCards(private val items: List<BookingRequest>, private val onOpen: (Int) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val b = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // onOpen is passed through unchanged, so BookingCardContent decides which Int it is
            // called with.
            BookingCardContent(b, onOpen)
        }
    }
}
