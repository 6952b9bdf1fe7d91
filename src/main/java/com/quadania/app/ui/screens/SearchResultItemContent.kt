/*
 * Draws the dacha row at a given list index and reports a click on it with that dacha.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quadania.app.data.model.Dacha
import com.quadania.app.ui.components.DachaListRow

internal class SearchResultItemContent(
    private val items: List<Dacha>,
    private val onOpenDacha: (Dacha) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws, so callers must pass valid positions.
        val dacha = items[index]
        DachaListRow(dacha = dacha, onClick = { onOpenDacha(dacha) })
    }
}
