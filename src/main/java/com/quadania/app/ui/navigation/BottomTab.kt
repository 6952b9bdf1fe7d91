package com.quadania.app.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom navigation tab definition. */
internal data class BottomTab(
    val route: String,
    val label: String,
    val filledIcon: ImageVector,
    val outlinedIcon: ImageVector,
)
