/*
 * Draws one 96 dp square tile for a photo in a lazy list, with the image loaded from the
 * repository's URL for that photo, cropped to fill the tile. A dark round close button sits in the
 * top-right corner. Its click handler is built from the photo and the caller's photoToDelete
 * state, so this tile never deletes anything itself. The bottom-left corner shows a label: index 0
 * gets a fixed badge, and every other index gets a clickable label that hands the photo to the
 * view model and store.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.EditListingViewModel

/**
 * The constructor values are captured once and shared by every tile. Only index varies per call,
 * so it must lie within items' bounds.
 */
internal class PhotoListItem(
    private val items: List<String>,
    private val repository: DachaRepository,
    private val viewModel: EditListingViewModel,
    private val store: LocalStore,
    private val photoToDelete: MutableState<String?>,
) {
    /**
     * scope is accepted but unused, so each tile's output depends only on index and the captured
     * values.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val photo = items[index]
        Box(Modifier.size(96.dp)) {
            AsyncImage(
                model = repository.photoUrl(photo),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(MaterialTheme.shapes.medium),
                contentScale = ContentScale.Crop,
            )
            // Keyed on photo alone, so recomposing a slot that still shows the same photo reuses
            // its handler. A different photo at that index gets a fresh one.
            val onDelete = remember(photo) { PhotoDeleteRequest(photo, photoToDelete) }
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "O'chirish",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
            // The first list position is treated as the primary photo. Reordering items therefore
            // moves the badge along with whichever photo lands at index 0.
            if (index == 0) {
                Text(
                    "Asosiy",
                    Modifier.align(Alignment.BottomStart).padding(4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall, color = Color.White,
                )
            } else {
                // Shared start of the label modifier: anchoring, outer inset, rounded clip and
                // dark background. Clickable and inner padding are chained after it, so the click
                // area and ripple cover the padded text inside the pill.
                val modifier = Modifier.align(Alignment.BottomStart).padding(4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.6f))
                // Rebuilt only when the view model, photo or store changes, so recompositions keep
                // the same click handler.
                val onSetPrimary = remember(viewModel, photo, store) {
                    PhotoSetPrimaryAction(viewModel, photo, store)
                }
                Text(
                    "Asosiy qilish",
                    Modifier.then(modifier).clickable(onClick = onSetPrimary).padding(
                        horizontal = 6.dp,
                        vertical = 2.dp,
                    ),
                    style = MaterialTheme.typography.labelSmall, color = Color.White,
                )
            }
        }
    }
}
