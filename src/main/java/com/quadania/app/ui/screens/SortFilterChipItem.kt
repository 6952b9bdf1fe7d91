/*
 * Renders one sort-order chip for a lazy list item. The order string taken from items serves both
 * as the label and as the value compared with state.sortOrder to mark the chip selected.
 */
package com.quadania.app.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.quadania.app.ui.viewmodel.HomeUiState
import com.quadania.app.ui.viewmodel.HomeViewModel

internal class SortFilterChipItem(
    private val items: List<String>,
    private val state: HomeUiState,
    private val context: Context,
    private val viewModel: HomeViewModel,
    private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val sortAccent: Color,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ){
            val order = items[index]
            // Remembered on all four inputs, so a new SortFilterAction, which also receives the
            // context and the location permission launcher, is built only when one of them
            // changes.
            val onClick = remember(order, context, viewModel, locationPermission) {
                SortFilterAction(order, context, locationPermission, viewModel)
            }
            ColoredFilterChip(
                selected = state.sortOrder == order,
                onClick = onClick,
                label = order,
                accentColor = sortAccent
            )
    }
}
