/*
 * Shows a month calendar where each future day of one listing can be given its own nightly price,
 * falling back to the standard base price. The screen reads everything from the view model's state
 * flow: the loading flag, the map of date-to-price overrides, the date whose editor is open, the
 * date being saved and an error text. Taps flow back as view model calls: a day tap calls
 * openEditor, and the dialog's buttons call closeEditor or setPrice with a value or null. Month
 * and year live only in local Compose state, so paging months never touches the view model; the
 * grid is rebuilt from them.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.ui.components.PremiumLoader
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.boldCreamSunk
import com.quadania.app.ui.theme.boldGreenDeep
import com.quadania.app.ui.theme.boldInk
import com.quadania.app.ui.theme.boldInkSoft
import com.quadania.app.ui.theme.boldOrange
import com.quadania.app.ui.theme.boldOrangeSoft
import com.quadania.app.ui.viewmodel.DayPricingViewModel
import com.quadania.app.util.DateUtils
import java.util.Calendar

/**
 * Renders the calendar for dachaId; basePrice is shown in the header and in each cell without an
 * override, and is passed to load.
 */
@Composable
fun DayPricingScreen(
    dachaId: Int,
    basePrice: Long,
    onBack: () -> Unit,
    viewModel: DayPricingViewModel = viewModel(),
) {
    // Every state change recomposes the screen, so a saved or cleared price recolours its cell
    // without any local bookkeeping.
    val state by viewModel.state.collectAsState()
    // Remembered once so that "today" and the starting month stay fixed across recompositions.
    val today = remember { DateUtils.todayCalendar() }
    // Calendar.MONTH is zero-based (0 is January), and the month arithmetic and monthYearLabel
    // receive it in that form.
    var month by remember { mutableStateOf(today.get(Calendar.MONTH)) }
    var year by remember { mutableStateOf(today.get(Calendar.YEAR)) }

    // Keyed on dachaId only: the load reruns when the listing changes, but a new basePrice for the
    // same dachaId does not trigger another load.
    LaunchedEffect(dachaId) { viewModel.load(dachaId, basePrice) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kunlik narxlar", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { backIcon() }
                },
            )
        },
    ) { inner ->
        if (state.loading) {
            // While loading, only the spinner is drawn.
            Box(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentAlignment = Alignment.Center,
            ) {
                PremiumLoader(size = 48.dp)
            }
            // Returning early also skips the editor dialog at the bottom, so no dialog can show
            // over the loader.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
        ) {
            // Header info
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = boldCreamSunk,
            ) {
                // Header strip repeating the standard price so the user knows what an untouched
                // day costs.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp, 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.CalendarMonth,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = boldInkSoft,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "Standart narx: ${formatSom(basePrice)} so'm/kecha. " +
                            "Kunni bosib maxsus narx belgilang.",
                        color = boldInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Month navigator
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pins the day to 1 and lets Calendar roll the month, so stepping back from month
                // 0 gives month 11 and a year one lower, and both values are written back
                // together.
                IconButton(onClick = {
                    val c = Calendar.getInstance().apply { set(year, month, 1); add(Calendar.MONTH, -1) }
                    year = c.get(Calendar.YEAR); month = c.get(Calendar.MONTH)
                }) { previousMonthIcon() }
                Text(
                    text = DateUtils.monthYearLabel(year, month),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Mirror of the previous button; from month 11 it rolls to month 0 of the next
                // year.
                IconButton(onClick = {
                    val c = Calendar.getInstance().apply { set(year, month, 1); add(Calendar.MONTH, 1) }
                    year = c.get(Calendar.YEAR); month = c.get(Calendar.MONTH)
                }) { nextMonthIcon() }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One equal-weight column per header, matching the equal-weight cells of each grid
                // week below.
                DateUtils.WEEKDAY_HEADERS.forEach { w ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Text(
                            text = w,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))

            // Recomputed only when year or month changes; each week is a list of entries, and a
            // null entry is an empty padding cell.
            val grid = remember(year, month) { DateUtils.monthGrid(year, month) }
            Column(modifier = Modifier.padding(horizontal = 10.dp)) {
                grid.forEach { week ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each cell takes an equal share of the row, and the 0.85 aspect ratio
                        // makes it slightly taller than wide so that it fits both the day number
                        // and the price line.
                        week.forEach { date ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(0.85f)
                                    .padding(2.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Null cells keep their box for alignment but draw nothing inside
                                // it.
                                if (date != null) {
                                    // A cell is keyed by its date string; that same string is
                                    // looked up in state.prices, so the grid and the view model
                                    // must use the same date format.
                                    val past = DateUtils.isPast(date)
                                    val override = state.prices[date]
                                    // Order matters: a past day stays transparent even if it has
                                    // an override, so old prices are not highlighted.
                                    val bg = when {
                                        past -> Color.Transparent
                                        override != null -> boldOrangeSoft
                                        else -> boldCreamSunk
                                    }
                                    // Past days are drawn in faded onSurface; otherwise orange
                                    // marks an override and ink a plain day.
                                    val fg = when {
                                        past -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.32f)
                                        override != null -> boldOrange
                                        else -> boldInk
                                    }
                                    // Past days get no click modifier, so their prices cannot be
                                    // edited from here.
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .then(
                                                if (past) Modifier
                                                else Modifier.clickable {
                                                    // Only tells the view model which date to edit; the
                                                    // dialog appears once state.editorDate is set.
                                                    viewModel.openEditor(date)
                                                },
                                            ),
                                        shape = RoundedCornerShape(10.dp),
                                        color = bg,
                                    ) {
                                        Column(
                                            modifier = Modifier.fillMaxSize(),
                                            verticalArrangement = Arrangement.Center,
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            // Takes the last hyphen-separated part and parses it
                                            // as a number, which drops a leading zero, so a
                                            // trailing "07" shows as "7".
                                            Text(
                                                text = date.substringAfterLast('-').toInt().toString(),
                                                color = fg,
                                                fontWeight = if (override != null) FontWeight.Bold else FontWeight.Normal,
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                            // Past days show only the number; future days show the
                                            // override or, without one, the base price, in compact
                                            // form.
                                            if (!past) {
                                                Text(
                                                    text = compactSom(override ?: basePrice),
                                                    color = fg.copy(alpha = 0.85f),
                                                    style = MaterialTheme.typography.labelSmall,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Legend explaining the orange cell colour used for overrides.
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(12.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(boldOrangeSoft),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "Maxsus narx belgilangan",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Shown only while the state holds an error message.
            state.error?.let { err ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = err,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Per-date dialog
        state.editorDate?.let { date ->
            DayPriceEditDialog(
                date = date,
                basePrice = basePrice,
                currentPrice = state.prices[date],
                saving = state.savingDate == date,
                onClose = { viewModel.closeEditor() },
                onSetPrice = { viewModel.setPrice(date, it) },
                onClearPrice = { viewModel.setPrice(date, null) },
            )
        }
    }
}

/**
 * Edits one date's price: digits-only entry, Save requires a positive value, and Clear appears
 * only when the date already has an override.
 */
@Composable
private fun DayPriceEditDialog(
    date: String,
    basePrice: Long,
    currentPrice: Long?,
    saving: Boolean,
    onClose: () -> Unit,
    onSetPrice: (Long) -> Unit,
    onClearPrice: () -> Unit,
) {
    // Keyed on date, so opening another day resets the field to that day's price or to empty. A
    // new currentPrice for the same date does not reset the text.
    var priceText by remember(date) { mutableStateOf(currentPrice?.toString() ?: "") }
    // Dismissing by tapping outside or pressing back goes through onClose, the same path as the
    // close icon.
    Dialog(onDismissRequest = onClose) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = DateUtils.displayLabel(date),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // Explicit close button, labelled for accessibility, that calls the same
                    // onClose.
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Yopish") }
                }
                Spacer(Modifier.height(4.dp))
                // Reminds the user of the fallback price; the field's placeholder shows the same
                // number unformatted.
                Text(
                    text = "Standart narx: ${formatSom(basePrice)} so'm",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(14.dp))
                // Non-digits are dropped and the text is capped at 9 characters, so the largest
                // value is 999999999 and toLongOrNull below never overflows; pasted "12a3" becomes
                // "123".
                TextField(
                    value = priceText,
                    onValueChange = { v -> priceText = v.filter { it.isDigit() }.take(9) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Narx (so'm)") },
                    placeholder = { Text(basePrice.toString()) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(14.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = boldInk,
                        unfocusedTextColor = boldInk,
                        focusedContainerColor = boldCreamSunk,
                        unfocusedContainerColor = boldCreamSunk,
                        cursorColor = boldGreenDeep,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        focusedLabelColor = boldInkSoft,
                        unfocusedLabelColor = boldInkSoft,
                        focusedPlaceholderColor = boldInkSoft,
                        unfocusedPlaceholderColor = boldInkSoft,
                    ),
                    singleLine = true,
                )
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clearing sends setPrice with null, which the screen passes for this date.
                    if (currentPrice != null) {
                        OutlinedButton(
                            onClick = onClearPrice,
                            enabled = !saving,
                            modifier = Modifier.weight(1f),
                        ) { Text("Tozalash") }
                    }
                    // The onClick guard repeats the enabled check, so "0" or an empty field never
                    // reaches onSetPrice.
                    Button(
                        onClick = {
                            val v = priceText.toLongOrNull()
                            if (v != null && v > 0) onSetPrice(v)
                        },
                        enabled = !saving && (priceText.toLongOrNull() ?: 0L) > 0,
                        modifier = Modifier.weight(1f),
                    ) {
                        // The spinner replaces the label only while this date is being saved,
                        // since saving compares savingDate to this dialog's date.
                        if (saving) {
                            PremiumLoader(size = 16.dp)
                        } else {
                            Text("Saqlash")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Groups digits using the default locale's format, then swaps commas for spaces; with comma
 * grouping, 1500000 becomes "1,500,000" and then "1 500 000".
 */
private fun formatSom(value: Long): String = "%,d".format(value).replace(',', ' ')

/**
 * Short label for the small calendar cells; the thresholds are checked from largest down.
 */
private fun compactSom(value: Long): String = when {
    // One decimal place: 1500000 gives "1.5 mln"; the decimal mark follows the default locale.
    value >= 1_000_000L -> "%.1f mln".format(value / 1_000_000.0)
    // Integer division truncates: 250000 gives "250k", 1999 gives "1k", and 999999 gives "999k"
    // rather than rounding up to millions.
    value >= 1_000L -> "${value / 1_000L}k"
    else -> value.toString()
}
