package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadania.app.ui.components.Text

/**
 * Each value is a single shared RowScope content lambda, created once and reused on every
 * composition.
 */
internal object TelegramLinkScreenSingletons {
  /**
   * The icon's contentDescription is null since the label beside it carries the meaning. An 8dp
   * spacer separates them.
   */
  val openInTelegramLabel: @Composable() (RowScope.() -> Unit) = { ->
      Icon(imageVector = Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(8.dp))
      Text("Telegramda ochish") }

  val copyCommandLabel: @Composable() (RowScope.() -> Unit) = { ->
      Text("Ishlamasa: buyruqni nusxalash") }

  val laterLabel: @Composable() (RowScope.() -> Unit) = { ->
      Text("Keyinroq") }
}
