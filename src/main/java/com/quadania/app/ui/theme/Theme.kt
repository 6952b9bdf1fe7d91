/*
 * Builds a light and a dark Material 3 color scheme and applies them through two composable
 * wrappers that share dachaShapes and dachaTypography. QuadaNiaTheme picks a scheme from a dark
 * flag that defaults to the system setting, while ChatDark always applies the dark scheme and also
 * paints the full-screen background and limits the content's width. Callers pass their UI as a
 * content lambda, and neither wrapper holds state.
 */
package com.quadania.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light color scheme. Primary = green, Secondary = orange, Tertiary = indigo.
 */
private val LightColors = lightColorScheme(
    primary = boldGreen,
    onPrimary = Color.White,
    primaryContainer = boldGreenSoft,
    onPrimaryContainer = boldGreenInk,

    secondary = boldOrange,
    onSecondary = Color.White,
    secondaryContainer = boldOrangeSoft,
    onSecondaryContainer = boldOrangeInk,

    tertiary = boldIndigo,
    onTertiary = Color.White,
    tertiaryContainer = boldIndigoSoft,
    onTertiaryContainer = boldIndigoInk,

    background = boldCream,
    onBackground = boldInk,
    surface = boldCard,
    onSurface = boldInk,

    surfaceVariant = boldCreamSunk,
    onSurfaceVariant = boldInkSoft,

    error = boldRed,
    onError = Color.White,
    errorContainer = boldRedSoft,
    onErrorContainer = boldRedInk,

    outline = boldOutline,
    outlineVariant = boldOutline.copy(alpha = 0.55f),
)

/**
 * Dark scheme, also used directly by ChatDark; as in the light scheme, outlineVariant is the
 * outline color at 55% alpha, so changing boldNightOutline changes both roles.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF5BB8EA),
    onPrimary = Color(0xFF072033),
    primaryContainer = Color(0xFF124A68),
    onPrimaryContainer = Color(0xFFCDEBFC),

    secondary = Color(0xFFFF8A68),
    onSecondary = Color(0xFF4A1D0D),
    secondaryContainer = Color(0xFF8A3D1F),
    onSecondaryContainer = Color(0xFFFFDBCC),

    tertiary = Color(0xFF8FD4EF),
    onTertiary = Color(0xFF0D3A47),
    tertiaryContainer = Color(0xFF215E73),
    onTertiaryContainer = Color(0xFFDEF5FC),

    background = boldNightBg,
    onBackground = boldNightInk,
    surface = boldNightCard,
    onSurface = boldNightInk,

    surfaceVariant = boldNightSunk,
    onSurfaceVariant = boldNightInkSoft,

    error = Color(0xFFFF8A80),
    onError = Color(0xFF410002),
    errorContainer = boldRedDark,
    onErrorContainer = boldRedSoft,

    outline = boldNightOutline,
    outlineVariant = boldNightOutline.copy(alpha = 0.55f),
)

/**
 * The darkTheme default is read from the system on each composition, so passing an explicit value
 * overrides it, for example to preview the dark scheme.
 */
@Composable
fun QuadaNiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the color scheme depends on darkTheme; shapes and typography are the same in both
    // modes.
    val scheme = if (darkTheme) DarkColors else LightColors
    MaterialTheme(
        colorScheme = scheme,
        shapes = dachaShapes,
        typography = dachaTypography,
        content = content,
    )
}

/**
 * Always-dark Material theme. The content is laid out on the dark background,
 * centered horizontally and capped at 720dp wide.
 */
@Composable
fun ChatDark(content: @Composable () -> Unit) {
    // This always uses DarkColors and ignores the system dark setting. It does not go through
    // QuadaNiaTheme.
    MaterialTheme(
        colorScheme = DarkColors,
        shapes = dachaShapes,
        typography = dachaTypography,
    ) {
        // The outer box fills the screen and paints the background itself, so on wide screens the
        // margins beside the capped column are dark as well.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DarkColors.background),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn caps the width before fillMaxSize applies, so on a 1000dp-wide screen this
            // box is 720dp and the outer TopCenter alignment leaves 140dp on each side; narrower
            // screens get the full width.
            Box(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Content starts at the top-start corner of the capped column and is not centered
                // within it.
                content()
            }
        }
    }
}
