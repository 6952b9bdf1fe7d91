/*
 * Holds the home screen's fixed composable slot contents: search bar icons, filter and
 * saved-search labels, a title, month arrows and buttons for picking dates, trip and booking icons
 * with view labels, a banner close icon, and review and retry labels. Each field is built once
 * when the object initialises and is reused on every composition. composableLambdaInstance hands
 * back its block unchanged, so the numeric key and tracked flag passed with each lambda have no
 * effect. Labels call tr with Uzbek, Russian and English text while composing, so the wording is
 * picked at that point. Icon descriptions and the search placeholder are fixed Uzbek strings.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quadania.app.i18n.tr
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.boldGreenDeep
import com.quadania.app.ui.theme.boldInkSoft

/**
 * All fields are initialised together when the object is first accessed.
 */
internal object HomeScreenSingletons {
    /**
     * The compiler already keeps each capture-free composable lambda below as such a singleton.
     * Wrapping it once more breaks the RowScope ones: the outer wrapper calls the inner one through
     * a checked three-argument cast, which a ComposableLambda fails.
     */
    private fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: T): T = block

    /**
     * This text is not passed through tr, so the placeholder shows the same Uzbek text whatever
     * language tr picks elsewhere.
     */
    internal val searchPlaceholder: @Composable () -> Unit = composableLambdaInstance(
        -1105813270,
        false,
        @Composable {
            // maxLines 1 with Ellipsis cuts a long placeholder to one line that ends in an
            // ellipsis, instead of wrapping it.
            Text(
                "Hudud, nom yoki qulaylik bo'yicha qidiring",
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    )

    /**
     * This icon and voiceSearchIcon both use the boldGreenDeep tint, so the search controls share
     * one accent colour.
     */
    internal val searchIcon: @Composable () -> Unit = composableLambdaInstance(
        1383650731,
        false,
        @Composable {
            // A null contentDescription makes this icon decorative, while the mic and close icons
            // below carry descriptions.
            Icon(
                androidx.compose.material.icons.Icons.Filled.Search,
                contentDescription = null,
                tint = boldGreenDeep
            )
        }
    )

    internal val voiceSearchIcon: @Composable () -> Unit = composableLambdaInstance(
        1636504045,
        false,
        @Composable {
            Icon(androidx.compose.material.icons.Icons.Filled.Mic, "Ovozli qidiruv", tint = boldGreenDeep)
        }
    )

    /**
     * Tinted boldInkSoft, rather than boldGreenDeep like the search and mic icons.
     */
    internal val closeSearchIcon: @Composable () -> Unit = composableLambdaInstance(
        1960923812,
        false,
        @Composable {
            Icon(androidx.compose.material.icons.Icons.Filled.Close, "Qidiruvni yopish", tint = boldInkSoft)
        }
    )

    /**
     * Its description is a fixed Uzbek string and is not routed through tr.
     */
    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        1028132737,
        false,
        @Composable {
            Icon(
                androidx.compose.material.icons.Icons.Filled.ArrowBack,
                "Orqaga"
            )
        }
    )

    /**
     * The RowScope receiver matches content slots that lay children out in a row, such as button
     * content.
     */
    internal val clearFiltersLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        543074176,
        false,
        @Composable fun RowScope.() {
            // tr is called here, inside the lambda, so the choice among the three strings is made
            // each time this label composes.
            Text(tr("Tozalash", "Очистить", "Clear"))
        }
    )

    /**
     * Takes no receiver, unlike saveSearchLabel, so it fits slots whose content lambda does not
     * take a RowScope.
     */
    internal val saveSearchChipLabel: @Composable () -> Unit = composableLambdaInstance(
        894994489,
        false,
        @Composable {
            // The leading plus sign is part of each translated string, so all three languages show
            // it.
            Text(tr("+ Saqlash", "+ Сохранить", "+ Save"))
        }
    )

    internal val searchNameLabel: @Composable () -> Unit = composableLambdaInstance(
        -2040150533,
        false,
        @Composable {
            Text(tr("Qidiruv nomi", "Название поиска", "Search name"))
        }
    )

    /**
     * Uses the same word as saveSearchChipLabel, but without the leading plus sign and with a
     * RowScope receiver.
     */
    internal val saveSearchLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        943047604,
        false,
        @Composable fun RowScope.() {
            Text(tr("Saqlash", "Сохранить", "Save"))
        }
    )

    internal val cancelSaveSearchLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        767925302,
        false,
        @Composable fun RowScope.() {
            // This is the short Uzbek cancel label. cancelDatesLabel uses a longer Uzbek wording but
            // the same Russian and English text.
            Text(tr("Bekor", "Отмена", "Cancel"))
        }
    )

    internal val clearDatesIcon: @Composable () -> Unit = composableLambdaInstance(
        -147625390,
        false,
        @Composable {
            // The tint is read from MaterialTheme.colorScheme during composition, so it follows
            // whichever colour scheme is active.
            androidx.compose.material3.Icon(
                androidx.compose.material.icons.Icons.Filled.Close,
                "Sanani tozalash",
                tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    )

    internal val freeDaysTitle: @Composable () -> Unit = composableLambdaInstance(
        -459910947,
        false,
        @Composable {
            // Bold weight sets this title apart from the plain labels; its text still goes through
            // tr.
            Text(
                tr("Bo'sh kunlarni tanlang", "Выберите свободные дни", "Pick free days"),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
        }
    )

    /**
     * previousMonthIcon and nextMonthIcon are a mirrored pair, and both have fixed Uzbek
     * descriptions.
     */
    internal val previousMonthIcon: @Composable () -> Unit = composableLambdaInstance(
        -1757221979,
        false,
        @Composable {
            Icon(
                androidx.compose.material.icons.Icons.Filled.ChevronLeft,
                "Oldingi oy"
            )
        }
    )

    internal val nextMonthIcon: @Composable () -> Unit = composableLambdaInstance(
        1701707790,
        false,
        @Composable {
            Icon(
                androidx.compose.material.icons.Icons.Filled.ChevronRight,
                "Keyingi oy"
            )
        }
    )

    internal val pickDatesLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1222807812,
        false,
        @Composable fun RowScope.() {
            Text(tr("Tanlash", "Выбрать", "Select"))
        }
    )

    internal val cancelDatesLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -394632638,
        false,
        @Composable fun RowScope.() {
            Text(tr("Bekor qilish", "Отмена", "Cancel"))
        }
    )

    /**
     * Draws a white 18dp icon with no description. The Box centres it whenever the slot gives the
     * Box more room than the icon needs.
     */
    internal val tripIcon: @Composable () -> Unit = composableLambdaInstance(
        1170576713,
        false,
        @Composable {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    androidx.compose.material.icons.Icons.Filled.Navigation,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
            }
        }
    )

    /**
     * The text matches bookingViewLabel, but the two lambdas are separate instances with their own keys.
     */
    internal val tripViewLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1886520853,
        false,
        @Composable fun RowScope.() {
            Text(tr("Ko'rish", "Смотреть", "View"))
        }
    )

    internal val bookingIcon: @Composable () -> Unit = composableLambdaInstance(
        -1851538382,
        false,
        @Composable {
            // This matches tripIcon except for the icon, with the same size, centring and white tint.
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    androidx.compose.material.icons.Icons.Filled.CalendarMonth,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
            }
        }
    )

    internal val bookingViewLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1395965104,
        false,
        @Composable fun RowScope.() {
            Text(tr("Ko'rish", "Смотреть", "View"))
        }
    )

    /**
     * 16dp is smaller than the default Material3 icon size of 24dp.
     */
    internal val bannerCloseIcon: @Composable () -> Unit = composableLambdaInstance(
        -12581519,
        false,
        @Composable {
            Icon(
                androidx.compose.material.icons.Icons.Filled.Close,
                contentDescription = "Yopish",
                modifier = Modifier.size(16.dp)
            )
        }
    )

    internal val leaveReviewLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -158493999,
        false,
        @Composable fun RowScope.() {
            Text(tr("Fikr qoldirish", "Оставить отзыв", "Leave a review"))
        }
    )

    /**
     * Written on one line, but built the same way as the other RowScope labels.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1164336489,
        false,
        @Composable fun RowScope.() { Text(tr("Qayta urinish", "Повторить", "Retry")) }
    )
}
