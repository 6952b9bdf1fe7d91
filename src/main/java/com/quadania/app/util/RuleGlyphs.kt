/*
 * Gives the icons for guest types and the alcohol rule, each a getter returning a Material filled
 * icon, so screens take these icons from one place and one change here updates them all.
 */
package com.quadania.app.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Liquor
import androidx.compose.material.icons.filled.Man
import androidx.compose.material.icons.filled.Woman
import androidx.compose.ui.graphics.vector.ImageVector

/** Mehmon turlari va spirtli ichimlik qoidalari belgilari. */
object RuleGlyphs {
    val family: ImageVector get() = Icons.Filled.FamilyRestroom
    val woman: ImageVector get() = Icons.Filled.Woman
    val man: ImageVector get() = Icons.Filled.Man
    val group: ImageVector get() = Icons.Filled.Groups
    val bottle: ImageVector get() = Icons.Filled.Liquor
}
