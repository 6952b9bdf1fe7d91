/*
 * Holds fixed pieces of UI as composable lambdas in top-level values, so a caller can pass them
 * straight into slot parameters of buttons, lazy lists, bars and toggles. Each value is created
 * once when the file is first loaded, so every use gets the same lambda instance. The receiver
 * type of each value decides where it fits: RowScope ones go into row-shaped content slots,
 * LazyItemScope ones inside lazy list items.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quadania.app.ui.components.SectionTitle
import com.quadania.app.ui.components.Text

internal val TitleText: @Composable () -> Unit = { Text("Statistikam") }

/**
 * Unlike the dropdown arrow, this icon carries a content description, so screen readers announce
 * it.
 */
internal val BackIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, "Orqaga") }

/**
 * Fills whatever size the caller gives it. The gradient colours are read from MaterialTheme on
 * each composition, so they follow the active theme.
 */
internal val GradientBox: @Composable () -> Unit = {
    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.tertiary))), contentAlignment = Alignment.Center) { Icon(Icons.Default.GppMaybe, null, Modifier.size(42.dp), tint = Color.White) }
}

internal val VerifyButtonText: @Composable RowScope.() -> Unit = { Text("Tasdiqlashni boshlash", fontWeight = FontWeight.SemiBold) }

internal val AddAdButtonText: @Composable RowScope.() -> Unit = { Text("E'lon qo'shish", fontWeight = FontWeight.SemiBold) }

internal val AdRatingsSection: @Composable LazyItemScope.() -> Unit = { SectionTitle("E'lonlar reytingi", "Ko'rishlar bo'yicha") }

internal val AccountSection: @Composable LazyItemScope.() -> Unit = { SectionTitle("Hisobim", "To'lovlar va karta") }

internal val WeekText: @Composable () -> Unit = { Text("Hafta") }

internal val MonthText: @Composable () -> Unit = { Text("Oy") }

/**
 * The null description marks the arrow as decorative, so accessibility services skip it.
 */
internal val DropDownIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowDropDown, null) }

internal val AllDachasText: @Composable () -> Unit = { Text("Hamma dachalar") }
