package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quadania.app.ui.components.Text

@Composable
private fun authFieldLabel(s: String) = Text(s)

@Composable
private fun authFieldBody(s: String) = Text(s, style = MaterialTheme.typography.bodyLarge)

@Composable
private fun authFieldIcon(v: androidx.compose.ui.graphics.vector.ImageVector) =
    Icon(v, contentDescription = null)

@Composable
private fun authFieldPlaceholder(txt: String) = Text(txt)

@Composable
private fun AuthError(msg: String) {
    // Emitted into the caller's layout, outside the Surface, so this 12dp gap sits above the error
    // box only when the caller stacks its children vertically.
    Spacer(Modifier.height(12.dp))
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            msg,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Start,
        )
    }
}
