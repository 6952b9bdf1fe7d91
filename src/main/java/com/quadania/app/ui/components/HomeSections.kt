/*
 * Builds the home screen's horizontal sections: a section header with an optional link, a row of
 * district cards, a snapping carousel of listings, and the listing card itself. `fullBleed` widens
 * a row past the parent's 16dp side padding. Both `DistrictRow` and `CenteredCarousel` use it
 * together with a matching 16dp content padding, so the first card lines up with the rest of the
 * screen. `SectionCard` owns small pieces of remembered state: favorite, share-sheet and
 * rules-sheet flags. Favorite taps update `LocalStore` first and only then sync through
 * `DachaRepository` when an account id is present.
 */
package com.quadania.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.theme.favoriteRed
import com.quadania.app.util.AmenityIcons
import com.quadania.app.util.DateUtils
import com.quadania.app.util.FixedRules
import com.quadania.app.util.Money
import kotlinx.coroutines.launch

/** Pulls a section out of the parent's horizontal padding so it spans edge-to-edge. */
fun Modifier.fullBleed(bleed: Int = 16): Modifier = layout { measurable, constraints ->
    val b = bleed.dp.roundToPx()
    // The child is made wider by the bleed on both sides. The incoming max width must be bounded,
    // because it is widened by adding pixels to it.
    val extra = 2 * b
    // Min and max are both set to the widened width, so the child fills exactly that width. For
    // example, bleed 16 at density 2 gives b = 32px; with a 328px parent the child is measured at
    // 392px.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = constraints.maxWidth + extra,
            maxWidth = constraints.maxWidth + extra,
        ),
    )
    // The layout still reports only the parent's width, so siblings are unaffected. Shifting the
    // child left by b makes it overhang b pixels on each side: in the example above it spans -32px
    // to 360px.
    layout(constraints.maxWidth, placeable.height) { placeable.place(-b, 0) }
}

/**
 * Draws a title row with an optional tap target. Passing null for `onSeeAll` hides the link
 * entirely rather than showing a disabled one.
 */
@Composable
fun SectionHeader(title: String, onSeeAll: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the title take all leftover width, which pushes the link to the end of
        // the row.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // The clip comes before `clickable`, so the ripple is drawn inside the circle; the padding
        // after it enlarges the touch area around the label and arrow.
        if (onSeeAll != null) {
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onSeeAll)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Hammasi",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.width(3.dp))
                Icon(
                    Icons.Filled.ArrowForward,
                    null,
                    modifier = Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/** Horizontal row of district cards. */
@Composable
fun DistrictRow(districts: List<Pair<String, List<Dacha>>>, onClick: (String) -> Unit) {
    // Remembered without keys, so one repository instance serves every card for the life of this
    // composable; it is only used here to turn photo ids into URLs.
    val repository = remember { DachaRepository() }
    val mediaSlots = rememberMediaSlots()
    // Distinct cover photos across all districts
    val photoPool = remember(districts) {
        // Gathers each dacha's first photo across all districts, with duplicates removed. It is
        // recomputed only when the `districts` list instance changes.
        districts.flatMap { it.second }.mapNotNull { it.photos.firstOrNull() }.distinct()
    }
    // Used only for cards that end up with no photo; it is picked by index modulo 4, so index 5
    // gets the second pair.
    val gradients = listOf(
        listOf(Color(0xFF1F7AB0), Color(0xFF0B3A55)),
        listOf(Color(0xFF2E9E78), Color(0xFF0E4A3A)),
        listOf(Color(0xFF7A6FE8), Color(0xFF2F2A6E)),
        listOf(Color(0xFFE08A4A), Color(0xFF6A3418)),
    )
    LazyRow(
        modifier = Modifier.fullBleed(),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The district name is the item key, so names must be unique within the list, because
        // LazyRow rejects duplicate keys.
        itemsIndexed(districts, key = { _, d -> d.first }) { idx, entry ->
            val (district, items) = entry
            val interaction = remember { MutableInteractionSource() }
            val pressed by interaction.collectIsPressedAsState()
            // Each card runs its own endless transition, moving between 0.9 and 1 over 2200ms and
            // reversing, so the pulse never stops while the card is composed.
            val infinite = rememberInfiniteTransition(label = "district-pulse")
            val pulse by infinite.animateFloat(
                initialValue = 0.9f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "pulse",
            )
            // Animates to 0.94 while the card is held down and back to 1 when it is released.
            val scale by animateFloatAsState(if (pressed) 0.94f else 1f, label = "district-tap")
            // Prefers the first photo of any dacha in this district. If none has photos, it
            // borrows the pool photo at the card's index, which necessarily comes from another
            // district. If the index is past the pool's end it gets null, which falls through to
            // the gradient.
            val photo = items.firstNotNullOfOrNull { it.photos.firstOrNull() } ?: photoPool.getOrNull(idx)
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .height(120.dp)
                    .scale(scale)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(interactionSource = interaction, indication = LocalIndication.current) { onClick(district) },
            ) {
                // The photo is cropped to fill the 220×120dp card, so any aspect ratio covers it
                // without letterboxing.
                if (photo != null) AsyncImage(repository.photoUrl(photo), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else {
                    // Fallback: the gradient is painted behind the district picture, so it shows
                    // through wherever the picture leaves gaps.
                    Box(
                        modifier = Modifier.fillMaxSize().background(Brush.linearGradient(gradients[idx % gradients.size])),
                    ) {
                        DistrictPicture(district, mediaSlots, Modifier.fillMaxSize())
                    }
                }
                // Bottom shade so the label stays readable over photos
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(50.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))),
                )
                Row(
                    modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The circle's alpha follows the pulse, so it breathes between 0.162 and 0.18.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.18f * pulse)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.LocationOn, null, tint = Color.White, modifier = Modifier.size(15.dp))
                    }
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            district,
                            color = Color.White,
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The count is the size of this district's dacha list, including dachas
                        // without photos.
                        Text(
                            "${items.size} ta dala",
                            color = Color.White.copy(alpha = 0.7f),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/** Snapping carousel with an edge fade mask. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CenteredCarousel(dachas: List<Dacha>, showFreeBadge: Boolean = false, onClick: (Dacha) -> Unit) {
    // The same list state is shared by the snap fling and every item, so each item can read the
    // current scroll position.
    val listState = rememberLazyListState()
    val snap = rememberSnapFlingBehavior(listState)
    val cardW = 300.dp
    val cardGap = 12.dp
    // `sortedBy` is stable, so each group keeps its input order: [A busy, B free, C busy, D free]
    // becomes [B, D, A, C]. It is re-sorted only when the `dachas` instance changes, so a day
    // rolling over without a new list keeps the old order.
    val ordered = remember(dachas) {
        // free-first ordering keeps "bugun bo'sh" cards leading the carousel
        dachas.sortedBy { if (it.isFreeToday()) 0 else 1 }
    }
    // The default 16dp bleed equals the 16dp content padding below, so the first card starts at
    // the parent's normal left edge. The fades, meanwhile, cover the screen edges.
    BoxWithConstraints(modifier = Modifier.fullBleed()) {
        // Offscreen compositing renders the row into its own layer first. Without it, the DstIn
        // rectangle would also cut through whatever is drawn behind the row.
        LazyRow(
            modifier = Modifier
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The cards must be drawn before the mask. DstIn keeps existing pixels only
                    // where the gradient is opaque, which makes both ends fade out.
                    drawContent()
                    // Edge fade mask — 28dp soft taper on each side
                    val fade = 28.dp.toPx() / size.width
                    // `fade` is 28dp as a fraction of the row width. At density 2 on a 392px row,
                    // that is 56 / 392 ≈ 0.143, so the outer 14.3% on each side tapers to
                    // transparent.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            0f to Color.Transparent,
                            fade to Color.Black,
                            (1f - fade) to Color.Black,
                            1f to Color.Transparent,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                },
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
            verticalAlignment = Alignment.Top,
            flingBehavior = snap,
        ) {
            // Every item receives the full ordered list and the shared state; the returned value
            // is invoked with this item scope and the item's index.
            itemsIndexed(ordered, key = { _, d -> d.id }) { idx, dacha ->
                CenteredCarouselItem(
                    items = ordered,
                    showFreeBadge = showFreeBadge,
                    cardW = cardW,
                    state = listState,
                    onClick = onClick,
                ).invoke(this, idx)
            }
        }
    }
}

/**
 * Renders a listing card: a 180dp photo area with overlay badges and action buttons, above a
 * fixed-height text block. Tapping the rule icons opens a bottom sheet that lists the current
 * rules.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SectionCard(dacha: Dacha, isFree: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Remembered once per card; it is used both for photo URLs and for passing to the remote
    // favorite sync.
    val api = remember { DachaRepository() }
    val showRules = remember { mutableStateOf(false) }
    val freeToday = dacha.isFreeToday()
    val today = DateUtils.today()
    // Takes the earliest busy date on or after today, using `>=` and `minOrNull`, so dates must
    // order correctly under that comparison. With busy days 5, 12 and 14 and today being day 10,
    // this yields 12; with no future busy dates it yields null.
    val nextBusy = dacha.busyDates.filter { it >= today }.minOrNull()
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick),
    ) {
        // This box stacks the photo and every overlay; each overlay places itself with `align`
        // against it.
        Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
            val photo = dacha.photos.firstOrNull()
            if (photo != null) {
                AsyncImage(
                    api.photoUrl(photo),
                    dacha.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The fallback artwork is keyed by the dacha's location string.
                DistrictPicture(dacha.location, rememberMediaSlots(), Modifier.fillMaxSize())
            }
            // Availability pill: colored dot + bold label
            Row(
                modifier = Modifier.align(Alignment.TopStart).padding(10.dp)
                    .clip(CircleShape)
                    .background(if (freeToday) Color(0xFF34D399) else Color(0xFFE53935))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot and the text take the same color, picked by `freeToday`, so they
                // contrast with the pill's background.
                Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(if (freeToday) Color(0xFF062A1D) else Color.White))
                Spacer(Modifier.width(5.dp))
                Text(
                    if (freeToday) "Bugun bo'sh" else "Bugun band",
                    color = if (freeToday) Color(0xFF062A1D) else Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // NEW badge — orange flag with bolt at top-left, only for listings marked new
            if (dacha.isNew()) {
                // A top padding of 46dp drops this badge below the availability pill, which sits
                // at 10dp, so the two never overlap.
                Row(
                    modifier = Modifier.align(Alignment.TopStart).padding(start = 10.dp, top = 46.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF7A1A))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Bolt, null, tint = Color.White, modifier = Modifier.size(13.dp))
                    Spacer(Modifier.width(3.dp))
                    Text(
                        "YANGI",
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Favorite toggle; also synced through the repository when an account is signed in
            val context = LocalContext.current
            // Remembered without keys, so the store is fetched once per card from the current
            // context.
            val store = remember { LocalStore.get(context) }
            // Keyed on `dacha.id`, so when a card is reused for another listing it re-reads the
            // favorite flag from the store instead of showing the previous one.
            val isFav = remember(dacha.id) { mutableStateOf(store.isFavorite(dacha.id)) }
            // Coroutines launched here are cancelled when the card leaves composition.
            val scope = rememberCoroutineScope()
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable {
                        // The local store is toggled first and the returned state is shown right
                        // away, so the icon changes even without an account or network.
                        val nowFav = store.toggleFavorite(dacha.id)
                        isFav.value = nowFav
                        val uid = store.accountUserId
                        // Remote sync runs only for a signed-in account id. It receives the same
                        // `isFav` state object, so it can change what the icon shows after the
                        // call returns.
                        if (uid != null) scope.launch {
                            SectionCardFavoriteToggle(api, uid, dacha, isFav).invoke()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isFav.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = "Sevimli",
                    tint = if (isFav.value) favoriteRed else Color.Black.copy(alpha = 0.78f),
                    modifier = Modifier.size(19.dp),
                )
            }
            // Share button opens the share sheet
            val showShareSheet = remember(dacha.id) { mutableStateOf(false) }
            // An end padding of 54dp is 10dp of outer padding, plus the 36dp favorite button, plus
            // an 8dp gap, so the share button sits just left of the favorite.
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 54.dp, bottom = 10.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable { showShareSheet.value = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Share, "Ulashish", tint = Color.Black.copy(alpha = 0.78f), modifier = Modifier.size(18.dp))
            }
            // The sheet is part of composition only while the flag is true; its dismiss callback
            // clears the flag, which removes it again.
            if (showShareSheet.value) {
                ShareDachaSheet(dacha, { showShareSheet.value = false })
            }
            // Discount ribbon
            if (dacha.hasDiscount) {
                // A null percent on a discounted dacha is shown as -0%.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE53935))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                ) { Text("-${dacha.discountPercent ?: 0}%", color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelMedium) }
            }
        }
        // The fixed 152dp height with SpaceBetween pins the price block to the bottom, so cards
        // keep the same height whether or not the busy line appears.
        Column(modifier = Modifier.height(152.dp).padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(dacha.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.width(8.dp))
                    RatingBadge(dacha.rating)
                }
                // The rooms part is left out when `rooms` is null. For example, capacity 8, 3
                // rooms and a location X give "8 kishi · 3 xona · X".
                Text("${dacha.capacity} kishi" + (dacha.rooms?.let { " · $it xona" } ?: "") + " · ${dacha.location}", modifier = Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Shown only when the dacha is free today and an upcoming busy date exists, so it
                // tells when the free period ends.
                if (freeToday && nextBusy != null) {
                    Text("Band: ${DateUtils.displayLabel(nextBusy)}dan", modifier = Modifier.padding(top = 2.dp), color = Color(0xFFF59E0B), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
            Column {
                Row(verticalAlignment = Alignment.Bottom) {
                    // The large figure is always `displayPrice`; `effectivePrice` appears only
                    // below it, struck through, when `hasDiscount` is true.
                    Text(Money.full(dacha.displayPrice), color = Color(0xFF34D399), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    Spacer(Modifier.width(6.dp))
                    Text("/ kecha", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 2.dp), maxLines = 1)
                }
                if (dacha.hasDiscount) Text(Money.full(dacha.effectivePrice), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, textDecoration = TextDecoration.LineThrough, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                // The click modifier is handed to `RuleIcons`, so tapping the icon strip, not the
                // whole card, opens the rules sheet.
                RuleIcons(
                    dacha.rulesAllowed, dacha.rulesBanned, 6, 26.dp,
                    Modifier.clickable { showRules.value = true },
                    dacha.guestTypes,
                )
            }
            // The sheet lives inside the card's composition; dismissing it resets the flag that
            // controls it.
            if (showRules.value) {
                ModalBottomSheet(onDismissRequest = { showRules.value = false }) {
                    Column(modifier = Modifier.padding(20.dp, 0.dp, 20.dp, 28.dp)) {
                        Text("Qoidalar", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(dacha.name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Only rules for which `FixedRules.isCurrent` returns true are listed. An
                        // empty group is skipped, so when both are empty the sheet shows just the
                        // title and the name.
                        listOf(
                            Triple("RUXSAT ETILADI", dacha.rulesAllowed.filter { FixedRules.isCurrent(it) }, true),
                            Triple("TAQIQLANADI", dacha.rulesBanned.filter { FixedRules.isCurrent(it) }, false),
                        ).forEach { (label, items, allowed) ->
                            if (items.isNotEmpty()) {
                                val tone = if (allowed) Color(0xFF34D399) else Color(0xFFFF6F66)
                                Spacer(Modifier.height(14.dp))
                                Text(label, color = tone, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
                                Spacer(Modifier.height(6.dp))
                                items.forEach { r ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth()
                                            .padding(vertical = 3.dp)
                                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                                            .padding(horizontal = 10.dp, vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Box(
                                            modifier = Modifier.size(30.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                                                .background(tone.copy(alpha = 0.16f)),
                                            contentAlignment = Alignment.Center,
                                        ) { Icon(AmenityIcons.forRuleLabel(r), null, tint = tone, modifier = Modifier.size(17.dp)) }
                                        Spacer(Modifier.width(10.dp))
                                        // The icon and the text are both derived from the same raw
                                        // rule string, through `forRuleLabel` and `cleanLabel`
                                        // respectively.
                                        Text(AmenityIcons.cleanLabel(r), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                                        // The mark and its color come from the group's `allowed`
                                        // flag, not from the rule itself.
                                        Text(if (allowed) "✓" else "✕", color = tone, fontWeight = FontWeight.ExtraBold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
