/*
 * Shows the user's favourite dachas from FavoritesViewModel, which is refreshed each time the
 * screen enters composition, as a loader, an empty placeholder or a scrolling list. A compare mode
 * lets the user tick up to MAX_COMPARE rows. Once two or more are ticked, a floating button opens
 * CompareDialog, which lays the chosen dachas side by side as columns of CompareStat label and
 * value pairs. The compare mode, the ticked ids and the dialog flag live in remembered state
 * inside FavoritesScreen. The dialog is rebuilt from the current favourites, filtered by those
 * ids.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.data.model.Dacha
import com.quadania.app.i18n.tr
import com.quadania.app.ui.components.DachaListRow
import com.quadania.app.ui.components.FadeIn
import com.quadania.app.ui.components.PremiumLoader
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.favoriteRed
import com.quadania.app.ui.viewmodel.FavoritesViewModel
import com.quadania.app.util.Money

/**
 * The title and the close icon are kept as top-level composable lambdas, and tr picks one of its
 * three language variants for the title text.
 */
private val favoritesTitle: @Composable () -> Unit = { Text(tr("Sevimlilar", "Избранное", "Favourites"), fontWeight = FontWeight.Bold) }
private val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = "Yopish") }

/** Solishtirish uchun tanlanadigan dachalarning maksimal soni */
private const val MAX_COMPARE = 3

/**
 * Tapping a row calls onOpenDacha only outside compare mode, and in compare mode the same tap
 * toggles selection instead. The model defaults to the view model scoped to the current owner.
 */
@Composable
fun FavoritesScreen(onOpenDacha: (Dacha) -> Unit, model: FavoritesViewModel = viewModel()) {
    val state by model.state.collectAsState()
    // The Unit key makes refresh run once each time this composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.refresh() }

    // Solishtirish rejimi: tanlangan dachalar
    var compareMode by remember { mutableStateOf(false) }
    // Selection is stored as dacha ids, not Dacha objects, and the Set ignores duplicate adds.
    // With plain remember, the selection is lost whenever the screen leaves composition.
    var selected by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // This only controls whether CompareDialog is composed; it is independent of compareMode.
    var showCompare by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { favoritesTitle() }, actions = {
            if (state.favorites.size >= 2) {
                // The toggle appears only when there are at least two favourites. Turning compare
                // mode off also clears the selection, so the next compare session starts empty.
                TextButton(onClick = { compareMode = !compareMode; if (!compareMode) selected = emptySet() }) {
                    Icon(Icons.Filled.Scale, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(if (compareMode) "Bekor qilish" else "Solishtirish")
                }
            }
        })

        // Loading is checked first, so during a refresh the loader replaces the list even if
        // favourites are already present.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { PremiumLoader(size = 48.dp) }

            state.favorites.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.size(72.dp).clip(CircleShape)
                            .background(Brush.linearGradient(listOf(favoriteRed.copy(alpha = .16f), favoriteRed.copy(alpha = .06f)))),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.FavoriteBorder, null, Modifier.size(32.dp), tint = favoriteRed) }
                    Spacer(Modifier.height(14.dp))
                    Text(tr("Hali sevimli dachalar yo'q", "Пока нет избранных дач", "No favourite dachas yet"),
                        style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Bosh sahifada dacha rasmidagi yurak belgisini bosing",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 40.dp),
                    )
                }
            }

            else -> Box(Modifier.weight(1f).fillMaxWidth()) {
                // In compare mode the bottom padding grows to 88.dp, so the last row can scroll
                // clear of the floating compare button drawn over the list's bottom edge.
                LazyColumn(
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, if (compareMode) 88.dp else 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The header shows the favourites count normally and the MAX_COMPARE hint in
                    // compare mode.
                    item {
                        Text(
                            if (compareMode) "Solishtirish uchun $MAX_COMPARE tagacha tanlang"
                            else "${state.favorites.size} ta sevimli dacha",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Keying by id lets rows keep their identity, and so their remembered state,
                    // when the favourites list is reloaded or reordered.
                    items(state.favorites, key = { it.id }) { d ->
                        FadeIn {
                            // isSelected is read at composition time, and the click lambda below
                            // uses that captured value to decide between removing and adding.
                            val isSelected = selected.contains(d.id)
                            Box {
                                DachaListRow(
                                    d,
                                    onClick = {
                                        if (compareMode) {
                                            // A selected id is removed, and an unselected one is
                                            // added only while fewer than MAX_COMPARE are chosen.
                                            // For example, with {4, 7, 9}, tapping 5 changes
                                            // nothing, while tapping 7 gives {4, 9}.
                                            selected = if (isSelected) selected - d.id
                                                else if (selected.size < MAX_COMPARE) selected + d.id
                                                else selected
                                        } else onOpenDacha(d)
                                    },
                                )
                                // The round badge is stacked over the row at the Box's default
                                // top-start corner, with padding. It is filled with the primary
                                // colour and a check mark when selected, and outlined when not.
                                if (compareMode) {
                                    Box(
                                        modifier = Modifier
                                            .padding(12.dp)
                                            .size(28.dp)
                                            .clip(RoundedCornerShape(14.dp))
                                            .background(
                                                if (isSelected) MaterialTheme.colorScheme.primary
                                                else MaterialTheme.colorScheme.surface.copy(alpha = .9f)
                                            )
                                            .border(
                                                2.dp,
                                                if (isSelected) MaterialTheme.colorScheme.primary
                                                else MaterialTheme.colorScheme.outline,
                                                RoundedCornerShape(14.dp)
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        if (isSelected) Icon(
                                            Icons.Filled.Check, null,
                                            Modifier.size(16.dp),
                                            tint = MaterialTheme.colorScheme.onPrimary
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Solishtirish tugmasi (kamida 2 ta tanlanganda)
                if (compareMode && selected.size >= 2) {
                    // The button floats over the list at the bottom of this Box, and it appears
                    // only once at least two dachas are ticked.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        shape = RoundedCornerShape(24.dp),
                        shadowElevation = 8.dp,
                    ) {
                        Button(
                            onClick = { showCompare = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp),
                        ) {
                            // The label shows how many dachas are currently selected.
                            Text("Solishtirish (${selected.size})")
                        }
                    }
                }
            }
        }
    }

    // Solishtirish modal
    if (showCompare) {
        // Filtering the favourites keeps the list's order, not the order of taps. Ids no longer
        // present in favourites produce no column.
        val compDachas = state.favorites.filter { selected.contains(it.id) }
        // Dismissing only hides the dialog; compare mode and the selection stay, so the user can
        // adjust the choice and compare again.
        CompareDialog(compDachas) { showCompare = false }
    }
}

/** Yonma-yon solishtirish dialog */
@Composable
private fun CompareDialog(list: List<Dacha>, onDismiss: () -> Unit) {
    // onDismissRequest fires on back or an outside tap, and it shares the same handler as the
    // close button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(18.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Solishtirish", "Сравнить", "Compare"), Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    IconButton(onClick = onDismiss) { closeIcon() }
                }
                Spacer(Modifier.height(8.dp))
                // Each dacha column gets weight 1f, so the dialog width is split equally, for
                // example into thirds when three are selected.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    list.forEach { d ->
                        Column(
                            Modifier.weight(1f).padding(horizontal = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The name is capped at two lines so that long names do not push one
                            // column's stats far below the others.
                            Text(d.name, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center, maxLines = 2)
                            Spacer(Modifier.height(10.dp))
                            // The price comes from displayPrice, formatted through Money.full.
                            CompareStat("Narx", "${Money.full(d.displayPrice)}")
                            CompareStat("Sig'im", "${d.capacity} kishi")
                            // A null room count is shown as a dash rather than the text null.
                            CompareStat("Xonalar", d.rooms?.toString() ?: "—")
                            // The rating is rounded to one decimal, so 4.67 becomes "★ 4.7".
                            // String.format uses the default locale, so the decimal separator can
                            // be a comma, and a null rating shows a dash.
                            CompareStat("Reyting", d.rating?.let { "★ %.1f".format(it) } ?: "—")
                            // This shows only the size of d.ams as a count, not the items
                            // themselves.
                            CompareStat("Qulayliklar", "${d.ams.size} ta")
                            // A blank or whitespace-only location falls back to a dash.
                            CompareStat("Hudud", d.location.ifBlank { "—" })
                        }
                    }
                }
            }
        }
    }
}

/**
 * CompareStat stacks a muted small label over a bold centred value, with the value capped at two
 * lines. This keeps the rows of neighbouring columns roughly aligned.
 */
@Composable
private fun CompareStat(label: String, value: String) {
    Column(
        Modifier.padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, maxLines = 2)
    }
}
