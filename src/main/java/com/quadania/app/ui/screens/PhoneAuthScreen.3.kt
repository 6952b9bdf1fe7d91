package com.quadania.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

/**
 * setText takes an AnnotatedString, so the plain text is wrapped first.
 */
private fun clipboardWriteText(clipboardManager: ClipboardManager, text: String) {
    clipboardManager.setText(AnnotatedString(text))
}

private fun onConfigCheckConsumed(flag: MutableState<Boolean>) {
    flag.value = false
}

private fun requestCodeIfAllowed(viewModel: PhoneAuthViewModel) {
    viewModel.requestCode()
}

@Composable
private fun RowScope.ResendPhase(uiState: State<PhoneAuthUiState>) {
    // The countdown shows only while resendIn is above zero; at zero or below the plain resend
    // label appears.
    Text(
        text = if (uiState.value.resendIn > 0) {
            "Qayta yuborish — ${uiState.value.resendIn}s"
        } else {
            "Kodni qayta yuborish"
        },
    )
}

// Six animated boxes showing the entered one-time code, one character per box.
@Composable
private fun CodeBoxes(code: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Always six boxes whatever the code length: a shorter code leaves trailing boxes empty,
        // and characters past the sixth are never shown.
        repeat(6) { index ->
            val char = code.getOrNull(index)?.toString().orEmpty()
            val filled = char.isNotEmpty()
            // The repeat count is fixed, so each box keeps its own animation state across
            // recompositions. A box springs to full size when filled and shrinks to 0.94 when
            // empty; the 0.5 damping ratio lets it overshoot slightly.
            val scale by animateFloatAsState(
                targetValue = if (filled) 1f else 0.94f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
                label = "codeBox",
            )
            // Equal weights split the row width evenly across the six boxes after the 8dp gaps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .scale(scale)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        if (filled) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    char,
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
