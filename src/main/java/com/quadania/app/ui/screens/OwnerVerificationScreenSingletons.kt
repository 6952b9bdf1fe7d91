/*
 * Holds the owner verification screen's composable pieces as single shared lambda values, so the
 * screen can pass the same instances into slots such as the top bar icon and title, field labels
 * and icons, and button content.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.quadania.app.ui.components.Text

// Shared composable lambdas used by the owner verification screen
internal object OwnerVerificationScreenSingletons {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, "Orqaga")
    }
    val titleText: @Composable () -> Unit = { Text("Shaxsni tasdiqlash") }

    /**
     * A null content description marks these icons as decorative, so accessibility services skip
     * them.
     */
    val personIcon: @Composable () -> Unit = { Icon(Icons.Filled.Person, null) }
    val phoneIcon: @Composable () -> Unit = { Icon(Icons.Filled.Phone, null) }

    val fullNameLabel: @Composable () -> Unit = { Text("Ism-familiyangiz") }
    val phoneLabel: @Composable () -> Unit = { Text("Telefon raqamingiz") }

    /**
     * Constant text with no state parameter, so this slot always shows the same string.
     */
    val fullNameValue: @Composable () -> Unit = { Text("Anvar Yusupov") }
    val phoneValue: @Composable () -> Unit = { Text("901234567") }

    /**
     * The trailing space keeps the code apart from whatever text sits beside it.
     */
    val countryCodeText: @Composable () -> Unit = {
        Text("+998 ", fontWeight = FontWeight.SemiBold)
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, which lay their
     * content out in a Row.
     */
    val verifyButtonText: @Composable RowScope.() -> Unit = {
        Text("Tasdiqlash", fontWeight = FontWeight.SemiBold)
    }

    val continueButtonText: @Composable RowScope.() -> Unit = {
        Text("Davom etish", fontWeight = FontWeight.SemiBold)
    }
}
