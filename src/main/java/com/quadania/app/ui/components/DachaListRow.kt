/*
 * Draws one compact list row for a dacha: a 108dp thumbnail with a free/busy badge, a share button
 * and an optional favourite button, then a text column with name, capacity, rooms, location,
 * nightly price, rating and rule icons. A favourite tap updates LocalStore at once and reflects
 * the result in the row's state. If an account id exists, it then launches syncFavorite to push
 * that same state to DachaRepository in the background. RuleIcons and RatingBadge are standalone
 * composables the row reuses. FixedRules and Money supply the rule states and the price text.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.theme.boldGreen
import com.quadania.app.ui.theme.boldIndigo
import com.quadania.app.ui.theme.favoriteRed
import com.quadania.app.util.FixedRules
import com.quadania.app.util.Money
import kotlinx.coroutines.launch

/**
 * Reads fav.value when the coroutine runs, not when it is launched. The click handler has already
 * stored the new local value by then, so the remote call receives the toggled state.
 */
internal suspend fun syncFavorite(
    repository: DachaRepository,
    uid: Long,
    dacha: Dacha,
    fav: MutableState<Boolean>
) {
    repository.toggleFavoriteRemote(uid, dacha.id, fav.value)
}

/**
 * Border tints for rule boxes: RuleOk when FixedRules.state returns true, RuleNo otherwise.
 */
private val RuleOk = Color(0xFF34D399)
private val RuleNo = Color(0xFFFF6F66)

// Qoidalar belgilari: ruxsat etilgani yashil, taqiqlangani qizil ramkada
@Composable
fun RuleIcons(allowed: List<String>, banned: List<String>, count: Int = 5, iconSize: Dp = 25.dp, modifier: Modifier = Modifier, guestTypes: String? = null) {
    // The box never drops below 26dp. With the default iconSize of 25dp the box is 26dp and the
    // icon inside is 26 × 0.62 ≈ 16.1dp.
    val iconBoxSize = iconSize.coerceAtLeast(26.dp)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws one box per entry of FixedRules.all, whatever the allowed and banned lists
        // contain, so every row shows the same set of rules in the same order.
        FixedRules.all.forEach { rule ->
            val ok = FixedRules.state(rule, allowed, banned, guestTypes)
            val tint = if (ok) RuleOk else RuleNo
            Box(
                Modifier.size(iconBoxSize).clip(RoundedCornerShape(9.dp))
                    .border(1.6.dp, tint, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph always uses the onSurface colour, so only the border tells allowed
                // from banned.
                Icon(
                    rule.icon, contentDescription = rule.label,
                    modifier = Modifier.size(iconBoxSize * 0.62f),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.95f),
                )
            }
        }
    }
}

@Composable
fun RatingBadge(rating: Double?, compact: Boolean = false) {
    // Nothing is drawn for a null, zero or negative rating, so unrated dachas take no space in the
    // price row.
    if (rating == null || rating <= 0.0) return
    // Kontrastli fon (primary)
    Row(
        Modifier.clip(RoundedCornerShape(11.dp)).background(MaterialTheme.colorScheme.primary)
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 2.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(if (compact) 11.dp else 13.dp), tint = Color.White)
        Spacer(Modifier.width(3.dp))
        // The Double is shown unformatted, so 4.5 reads "4.5" and 4.0 reads "4.0".
        Text(rating.toString(), color = Color.White, fontWeight = FontWeight.Bold, style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium)
    }
}

/** Qisqa dacha qatori (ro'yxat): chapda kichik rasm, o'ngda: nom va joy, pastda: narx, reyting va qoidalar. */
@Composable
fun DachaListRow(
    dacha: Dacha,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showFavorite: Boolean = true,
) {
    // Remembered so recompositions reuse one repository and one store instead of creating new ones
    // on every frame.
    val repo = remember { DachaRepository() }
    val ctx = LocalContext.current
    val store = remember { LocalStore.get(ctx) }
    // Sevimli: saqlandimi / o'chirilganmi — darrov aks ettiradi + fonda yozadi
    val fav = remember(dacha.id) { mutableStateOf(store.isFavorite(dacha.id)) }
    // Also keyed on dacha.id, so an open share sheet closes when the row switches to another
    // dacha.
    var showShare by remember(dacha.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Computed on each recomposition; it picks both the badge colour and its text.
    val freeToday = dacha.isFreeToday()

    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 108dp size matches the text column's minimum height, so both sides line up when the
        // text is short.
        Box(Modifier.size(108.dp).clip(RoundedCornerShape(16.dp)), contentAlignment = Alignment.TopStart) {
            val firstPhoto = dacha.photos.firstOrNull()
            // Only the first photo is loaded. A dacha with no photos gets a gradient placeholder
            // instead.
            if (firstPhoto != null) {
                AsyncImage(repo.photoUrl(firstPhoto), dacha.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(boldGreen, boldIndigo))), contentAlignment = Alignment.Center) { Text("🏡") }
            }
            // Bo'sh/Band belgi — chap yuqori burchakda
            Row(
                Modifier.align(Alignment.TopStart).padding(6.dp).clip(CircleShape)
                    .background(if (freeToday) Color(0xFF34D399) else Color(0xFFE53935))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (freeToday) "Bo'sh" else "Band", style = MaterialTheme.typography.labelSmall, color = if (freeToday) Color(0xFF062A1D) else Color.White, fontWeight = FontWeight.ExtraBold)
            }
            // Ulashish tugmasi — o'ng yuqori burchakda
            Box(
                Modifier.align(Alignment.TopEnd).padding(5.dp).size(26.dp).clip(CircleShape)
                    .background(Color.White).clickable { showShare = true },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Share, contentDescription = "Ulashish", modifier = Modifier.size(15.dp), tint = Color.Black.copy(alpha = 0.78f)) }
            // The sheet stays composed while showShare is true. Its dismiss callback sets the flag
            // back to false.
            if (showShare) ShareDachaSheet(dacha) { showShare = false }
            if (showFavorite) {
                // Sevimli tugmasi — o'ng pastki burchakda
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(5.dp).size(28.dp).clip(CircleShape)
                        .background(Color.White)
                        .clickable {
                            // The store toggles first, and its returned Boolean becomes the new UI
                            // state, so the icon changes before any network work starts.
                            fav.value = store.toggleFavorite(dacha.id) // darrov interfeysda
                            // Without an account id the change stays local only. The coroutine
                            // uses the row's scope, so it is cancelled if the row leaves
                            // composition.
                            store.accountUserId?.let { uid -> scope.launch { syncFavorite(repo, uid, dacha, fav) } } // fonda yoziladi
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (fav.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = "Sevimli",
                        modifier = Modifier.size(16.dp),
                        tint = if (fav.value) favoriteRed else Color.Black.copy(alpha = 0.78f),
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the width left after the thumbnail. SpaceBetween pins the
        // name to the top and the price and rules to the bottom of the 108dp minimum height.
        Column(
            Modifier.weight(1f).heightIn(min = 108.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // Yuqori: nom + joy
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(dacha.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // With capacity 6, rooms 3 and location "Chorvoq" the line reads "6 kishi · 3 xona
                // · Chorvoq". When rooms is null, the middle part is dropped.
                Text(
                    "${dacha.capacity} kishi" + (dacha.rooms?.let { " · $it xona" } ?: "") + " · ${dacha.location}",
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Pastki: kuniga narx (chapda) + reyting (o'ngda)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                // The weighted inner row fills the width the rating badge does not use, which
                // keeps the badge at the right edge.
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    // Narx bir qatorda qoladi (weight, fill = false), " / kecha" esa to'liq ko'rinadi.
                    Text(
                        Money.full(dacha.displayPrice),
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.titleSmall, color = Color(0xFF34D399), fontWeight = FontWeight.ExtraBold,
                        maxLines = 1, softWrap = false,
                    )
                    Text(" / kecha", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, softWrap = false, modifier = Modifier.padding(bottom = 1.dp))
                }
                // Compact sizing keeps the badge small in the row. It disappears when the rating
                // is missing or not positive.
                RatingBadge(rating = dacha.rating, compact = true)
            }
            // Qoidalar belgilari — pastki chapda
            RuleIcons(dacha.rulesAllowed, dacha.rulesBanned, modifier = Modifier.align(Alignment.Start), guestTypes = dacha.guestTypes)
        }
    }
}
