/*
 * Renders the row for index i: it reads the Dacha from items and shows DachaListRow. A
 * NewListingsOpenAction is remembered, keyed on onOpenDacha and the dacha, so the same click
 * handler object is reused across recompositions.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quadania.app.data.model.Dacha
import com.quadania.app.ui.components.DachaListRow

class NewListingsItemContent(
  private val items: List<Dacha>,
  private val onOpenDacha: (Dacha) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val dacha = items[i]
    DachaListRow(
      dacha = dacha,
      onClick = remember(onOpenDacha, dacha) { NewListingsOpenAction(onOpenDacha, dacha) },
    )
  }
}
