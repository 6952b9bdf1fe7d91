/*
 * Holds fixed composable slot contents for phone authentication: a white back icon, button labels,
 * a copy icon, a notice for a code that was not sent, and preview content for OtpOrbitVerify. Each
 * lambda is built once when the object initialises and is shared by every caller. The preview
 * lambdas come in nested pairs, where each Surface lambda passes the matching preview lambda as
 * its content.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quadania.app.ui.components.Text

// Shared composable lambdas used by the phone authentication screen and its previews.
object PhoneAuthScreenSingletons {
    /**
     * Uses a fixed white tint rather than the theme's content colour.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Orqaga", tint = Color.White)
    }

    internal val loginLabel: @Composable RowScope.() -> Unit = {
        Text("Kirish")
    }

    internal val registerLabel: @Composable RowScope.() -> Unit = {
        Text("Ro'yxatdan o'tish")
    }

    internal val openBotLabel: @Composable RowScope.() -> Unit = {
        Text("Botni ochish")
    }

    internal val copyIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ContentCopy, contentDescription = "Nusxalash")
    }

    /**
     * A full-width column with 14dp padding holds a title and a body line. Both use the
     * onSecondaryContainer colour, which is read from the theme when the lambda composes.
     */
    internal val codeNotSentNotice: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Text(
                "Kod yuborilmadi",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                "Server hozircha kodni yetkazib bera olmadi. Birozdan so'ng qayta urinib ko'ring yoki admin bilan bog'laning.",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Uses fixed sample arguments. This lambda and succeededPreview differ only in the second
     * Boolean, and both pass an empty callback.
     */
    internal val verifyingPreview: @Composable () -> Unit = {
        OtpOrbitVerify("471982", false, false, {})
    }

    /**
     * Surface supplies a background and content colour around verifyingPreview, which it receives
     * as its content lambda.
     */
    internal val verifyingPreviewSurface: @Composable () -> Unit = {
        Surface(content = verifyingPreview)
    }

    internal val succeededPreview: @Composable () -> Unit = {
        OtpOrbitVerify("471982", true, false, {})
    }

    internal val succeededPreviewSurface: @Composable () -> Unit = {
        Surface(content = succeededPreview)
    }
}
