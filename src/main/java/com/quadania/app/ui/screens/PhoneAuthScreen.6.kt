package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.QuadaNiaTheme
import com.quadania.app.ui.theme.boldCreamSunk
import com.quadania.app.ui.theme.boldGreenDeep
import com.quadania.app.ui.theme.boldInk
import com.quadania.app.ui.theme.boldInkSoft

@Preview(showBackground = true)
@Composable
private fun OtpOrbitVerifyingPreview() {
    // The theme wrapper gives the previews the app's colors and type.
    QuadaNiaTheme {
        OtpOrbitLoader(state = OtpOrbitState.Verifying)
    }
}

@Preview(showBackground = true)
@Composable
private fun OtpOrbitSuccessPreview() {
    QuadaNiaTheme {
        OtpOrbitLoader(state = OtpOrbitState.Success)
    }
}

// kind 1 shows the SMS icon, any other value a check mark.
@Composable
private fun AuthHeroBadge(kind: Int) {
    // The clip comes before the background, so the translucent white fill is drawn only inside the
    // circle. At 16% alpha it lightens whatever surface sits behind the badge.
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, so it has no content description.
        Icon(
            imageVector = if (kind == 1) Icons.Filled.Sms else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color.White,
        )
    }
}

/**
 * A single-line filled text field with the app's colors and 16.dp rounded corners. Any optional
 * text or icon left null adds nothing to the field.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    prefix: String? = null,
    leadingIcon: ImageVector? = null,
    supportingText: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    val shape = RoundedCornerShape(16.dp)
    // Every indicator color is transparent, so no underline is drawn over the rounded container in
    // any state.
    val colors = TextFieldDefaults.colors(
        focusedTextColor = boldInk,
        unfocusedTextColor = boldInk,
        focusedContainerColor = boldCreamSunk,
        unfocusedContainerColor = boldCreamSunk,
        cursorColor = boldGreenDeep,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        focusedLeadingIconColor = boldInkSoft,
        unfocusedLeadingIconColor = boldInkSoft,
        focusedLabelColor = boldInkSoft,
        unfocusedLabelColor = boldInkSoft,
        focusedPlaceholderColor = boldInkSoft,
        unfocusedPlaceholderColor = boldInkSoft,
        focusedSupportingTextColor = boldInkSoft,
        unfocusedSupportingTextColor = boldInkSoft,
        focusedPrefixColor = boldInk,
        unfocusedPrefixColor = boldInk,
    )
    // fillMaxWidth is chained after the caller's modifier, so this field always spans the
    // available width.
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = placeholder?.let { ph -> { Text(ph) } },
        prefix = prefix?.let { pref -> { Text(pref) } },
        leadingIcon = leadingIcon?.let { vec -> { Icon(vec, null) } },
        supportingText = supportingText?.let { s -> { Text(s) } },
        singleLine = true,
        shape = shape,
        colors = colors,
        keyboardOptions = keyboardOptions,
        modifier = modifier.fillMaxWidth(),
    )
}
