/*
 * Holds one row's icon, title, value and a nullable ok flag.
 */
package com.quadania.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class HrRow(
    val icon: ImageVector,
    val title: String,
    val value: String,
    val ok: Boolean?
)
