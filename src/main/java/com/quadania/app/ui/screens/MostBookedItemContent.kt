/*
 * Renders the most-booked card for the Dacha at index i, with a click action built from
 * onOpenDacha and that Dacha.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quadania.app.data.model.Dacha

class MostBookedItemContent(
  private val items: List<Dacha>,
  private val onOpenDacha: (Dacha) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val dacha = items[i]
    MostBookedCard(
      dacha = dacha,
      onClick = remember(onOpenDacha, dacha) { MostBookedOpenAction(onOpenDacha, dacha) },
    )
  }
}
