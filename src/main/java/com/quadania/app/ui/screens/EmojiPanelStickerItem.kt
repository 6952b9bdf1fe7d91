/*
 * Draws one cell of a sticker grid: it looks up the string at the given position and shows it as
 * large text in a rounded, faintly tinted box that passes that string to the callback when tapped.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadania.app.ui.components.Text

class EmojiPanelStickerItem(
    private val items: List<String>,
    private val onSticker: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must lie in 0 until items.size, or the list lookup throws.
        val s = items[index]
        // Padding comes first so the gap stays outside the tint, and clip precedes background and
        // clickable so both fill and ripple follow the rounded corners.
        Box(
            Modifier.padding(4.dp).height(70.dp).clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(0.07f))
                .clickable { onSticker(s) },
            contentAlignment = Alignment.Center
        ) { Text(s, fontSize = 40.sp) }
    }
}
