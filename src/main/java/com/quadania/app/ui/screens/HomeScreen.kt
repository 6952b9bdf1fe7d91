/*
 * Builds the home tab: a search bar, chips for dates and saved searches, booking and review
 * banners, then either search results or the browse sections, plus the filter sheet and the date
 * dialog. HomeViewModel owns the search and filter state, and this screen reads it as `state`;
 * each chip, button and dialog calls a view-model setter, and the next state recomposes the list.
 * Saved searches, dismissed review prompts, bookings and recently viewed ids come from LocalStore.
 * After each write the screen reads the store again, so the local copies stay in step. The
 * `searching` flag picks which half of the list is drawn.
 */
package com.quadania.app.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.quadania.app.DeepLink
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.BookingStatus
import com.quadania.app.data.model.CAPACITY_OPTIONS
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.PRICE_BUCKETS
import com.quadania.app.data.model.RATING_OPTIONS
import com.quadania.app.data.model.REGIONS
import com.quadania.app.data.model.ROOMS_OPTIONS
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.components.CenteredCarousel
import com.quadania.app.ui.components.DistrictRow
import com.quadania.app.ui.components.PremiumLoader
import com.quadania.app.ui.components.SectionHeader
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.boldGreen
import com.quadania.app.ui.theme.boldGreenDeep
import com.quadania.app.ui.theme.boldIndigo
import com.quadania.app.ui.theme.boldOrange
import com.quadania.app.ui.theme.ratingGold
import com.quadania.app.ui.viewmodel.HomeUiState
import com.quadania.app.ui.viewmodel.HomeViewModel
import com.quadania.app.util.DateUtils
import com.quadania.app.util.Money
import java.util.Calendar

/** Saralash tartiblari; HomeUiState.filtered ularni shu nomlar bilan taniydi. */
private val SORT_ORDERS = listOf("Tavsiya etilgan", "Arzon → qimmat", "Qimmat → arzon", "Mashhur", "Eng yangi", "Yaqin atrofda", "Yuqori reyting")

/** Hali tugamagan bron shu holatlarda banner bo'lib chiqadi. */
private val ACTIVE_STATUSES = setOf(BookingStatus.PENDING, BookingStatus.AWAITING_REVIEW, BookingStatus.PAID)

/**
 * Short alias for HomeScreenSingletons; its members go directly into composable slots below, such
 * as placeholders, icons and button labels.
 */
private val L = HomeScreenSingletons

/** Bosh sahifa: qidiruv, filtrlar, bo'sh kunlar, saqlangan qidiruvlar, bo'limlar va natijalar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenDacha: (Dacha) -> Unit,
    onOpenBooking: (Int) -> Unit,
    onReview: (Int) -> Unit,
    model: HomeViewModel = viewModel(),
) {
    // Every field the screen reads (keyword, filters, dates, lists, errors) comes from this one
    // state snapshot.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val store = remember { LocalStore.get(context) }
    // These two flags open the filter sheet and the date dialog; both are local UI state and are
    // not kept in the view model.
    var showFilters by remember { mutableStateOf(false) }
    var showDates by remember { mutableStateOf(false) }
    // Not null while the "save search" field is open: the name typed so far.
    var saveName by remember { mutableStateOf<String?>(null) }
    // Local copy of the saved searches; every save or delete below writes the store and then
    // replaces this copy.
    var saved by remember { mutableStateOf(store.getSavedSearches()) }
    // Re-read after each dismissal, so toReview below is computed again and moves to the next
    // candidate.
    var dismissed by remember { mutableStateOf(store.getReviewPromptDismissedIds()) }
    // Read once while the screen stays composed; booking changes made elsewhere appear only after
    // the screen is composed again.
    val bookings = remember { store.getBookingRequests() }
    val today = DateUtils.today()
    // Date strings are compared as text, so this relies on DateUtils dates sorting in order. Of
    // the unfinished bookings in an active status, the one with the earliest check-in wins.
    val active = bookings.filter { it.status in ACTIVE_STATUSES && it.checkOut >= today }.minByOrNull { it.checkIn }
    // Only a paid booking whose check-out is today or earlier and whose id was not dismissed
    // qualifies; the first match in list order is used.
    val toReview = bookings.firstOrNull { it.status == BookingStatus.PAID && it.checkOut <= today && it.id !in dismissed }

    // Deep link ?from=&to=: the range is taken once, then reset.
    val range by DeepLink.pendingRange.collectAsState()
    // Setting pendingRange to null below runs this effect once more, and that run returns at once
    // on null.
    LaunchedEffect(range) {
        // A null range means there is no pending deep link.
        val (from, to) = range ?: return@LaunchedEffect
        model.setDateRange(from, to)
        DeepLink.pendingRange.value = null
    }

    // Runs after the permission prompt; on a grant the last known location is applied, and on a
    // denial nothing changes.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) useLastLocation(context, model)
    }
    // Voice search only where the device has a recogniser.
    val voiceIntent = remember {
        // Free-form model, so the recogniser returns open-ended phrases suited to search text.
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    }
    // Checked once; with no activity to handle the intent, the microphone button is never offered.
    val canVoice = remember { voiceIntent.resolveActivity(context.packageManager) != null }
    // The first recognised phrase becomes the keyword; a cancelled result has no data, and nothing
    // changes.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let(model::setKeyword)
    }
    // Remembered per model, so the text field gets the same callback object on every
    // recomposition.
    val onKeyword = remember(model) { SetKeywordReference(model) }
    // A non-blank keyword or any active filter switches the list from browse sections to results.
    val searching = state.keyword.isNotBlank() || state.activeFilterCount > 0
    val checkIn = state.checkIn
    val checkOut = state.checkOut

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field shows state.keyword, so each typed character goes through the view
                // model before it appears.
                OutlinedTextField(
                    value = state.keyword,
                    onValueChange = onKeyword,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    placeholder = L.searchPlaceholder,
                    // In search mode the arrow leads back to the plain home page.
                    leadingIcon = if (!searching) L.searchIcon else {
                        { IconButton(onClick = { model.setKeyword(""); model.clearFilters() }, content = L.backIcon) }
                    },
                    trailingIcon = when {
                        // Priority order: a clear button when there is text, otherwise the
                        // microphone if one is available, otherwise nothing.
                        state.keyword.isNotBlank() -> { { IconButton(onClick = { model.setKeyword("") }, content = L.closeSearchIcon) } }
                        canVoice -> { { IconButton(onClick = { voice.launch(voiceIntent) }, content = L.voiceSearchIcon) } }
                        else -> null
                    },
                )
                // Opens the date dialog, which starts from the current range.
                IconButton(onClick = { showDates = true }) { Icon(Icons.Filled.DateRange, "Bo'sh kunlar") }
                IconButton(onClick = { showFilters = true }) {
                    // The badge is drawn only when at least one filter is active.
                    BadgedBox(badge = { if (state.activeFilterCount > 0) Badge { Text("${state.activeFilterCount}") } }) {
                        Icon(Icons.Filled.Tune, "Filtrlar")
                    }
                }
            }
        }
        // Shown only when both ends are set; its close icon clears both at once.
        if (checkIn != null && checkOut != null) item {
            InputChip(
                selected = true,
                onClick = { showDates = true },
                label = { Text("${DateUtils.displayLabel(checkIn)} – ${DateUtils.displayLabel(checkOut)}") },
                trailingIcon = { IconButton(onClick = { model.setDateRange(null, null) }, modifier = Modifier.size(24.dp), content = L.clearDatesIcon) },
            )
        }
        // Shown also when there are no saved searches but filters are active, so the save chip has
        // a place to appear.
        if (saved.isNotEmpty() || state.activeFilterCount > 0) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Saved searches are keyed by name, so two entries with the same name would break
                // this lazy row.
                items(saved, key = { it.name }) { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AssistChip(onClick = { model.applySaved(s) }, label = { Text(s.name) })
                        // Deletes by name, then reloads the list so the chip disappears.
                        IconButton(onClick = { store.deleteSavedSearch(s.name); saved = store.getSavedSearches() }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Close, "O'chirish", Modifier.size(16.dp))
                        }
                    }
                }
                // An empty string, not null, opens the name field below.
                if (state.activeFilterCount > 0) item { AssistChip(onClick = { saveName = "" }, label = L.saveSearchChipLabel) }
            }
        }
        // Visible while saveName is non-null; cancelling or saving sets it back to null.
        saveName?.let { name ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(name, { saveName = it }, Modifier.weight(1f), label = L.searchNameLabel, singleLine = true)
                    // Enabled only for a non-blank name. The name is stored trimmed with the
                    // current filters; the keyword and date range are not part of what is stored.
                    TextButton(enabled = name.isNotBlank(), onClick = {
                        store.saveSearch(
                            LocalStore.SavedSearch(
                                name.trim(), state.region, state.capacity, state.priceBucket, state.amenities.toList(),
                                state.minRating, state.minRooms, state.onlyFreeToday,
                            ),
                        )
                        saved = store.getSavedSearches()
                        saveName = null
                    }, content = L.saveSearchLabel)
                    // Closes the field and drops the typed name without saving.
                    TextButton(onClick = { saveName = null }, content = L.cancelSaveSearchLabel)
                }
            }
        }
        // tripActive picks the icon, title and button label; either way the action opens the
        // booking by its dachaId.
        if (active != null) item {
            HomeBanner(
                icon = if (active.tripActive) L.tripIcon else L.bookingIcon,
                title = if (active.tripActive) "Safar davom etmoqda: ${active.dachaName}" else "Faol broningiz: ${active.dachaName}",
                subtitle = "${DateUtils.displayLabel(active.checkIn)} – ${DateUtils.displayLabel(active.checkOut)}",
                action = if (active.tripActive) L.tripViewLabel else L.bookingViewLabel,
                onAction = { onOpenBooking(active.dachaId) },
            )
        }
        if (toReview != null) item {
            // Stores the id as dismissed and reloads the set, so toReview is computed again
            // without this booking.
            val dismiss = { store.dismissReviewPrompt(toReview.id); dismissed = store.getReviewPromptDismissedIds() }
            // Leaving a review also dismisses the prompt first, so it does not come back after
            // returning.
            HomeBanner(
                icon = { Icon(Icons.Filled.Star, null, Modifier.size(18.dp), tint = Color.White) },
                title = "${toReview.dachaName} qanday o'tdi?",
                subtitle = "Dam olishingiz haqida fikr qoldiring",
                action = L.leaveReviewLabel,
                onAction = { dismiss(); onReview(toReview.dachaId) },
                onClose = dismiss,
            )
        }
        when {
            // Loading and error states take over the list only while no dachas are loaded. Once
            // data exists, a later refresh keeps showing it.
            state.loading && state.all.isEmpty() -> item {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { PremiumLoader(size = 48.dp) }
            }
            // orEmpty is only a guard here, since this branch already requires a non-null error.
            state.error != null && state.all.isEmpty() -> item {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    Spacer(Modifier.size(12.dp))
                    // Retry calls refresh with no further arguments.
                    Button(onClick = model::refresh, content = L.retryLabel)
                }
            }
            // Reached only after the loading and error cases, so results are shown once data
            // exists.
            searching -> {
                // Read once into a local so the count text and the items use the same list.
                val results = state.filtered
                item {
                    Text(
                        if (results.isEmpty()) "Hech narsa topilmadi — filtrlarni o'zgartirib ko'ring" else "${results.size} ta dacha topildi",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Results are keyed by dacha id, so each id may appear only once in the filtered
                // list.
                items(results.size, key = SearchResultKey({ it.id }, results), contentType = SearchResultContentType(SearchResultDefaultContentType, results)) { i ->
                    SearchResultItemContent(results, onOpenDacha)(this, i)
                }
            }
            else -> homeSections(state, model, store, onOpenDacha)
        }
    }

    // skipPartiallyExpanded makes the sheet open fully; onDone from the sheet closes it just as
    // dismissing does.
    if (showFilters) ModalBottomSheet(onDismissRequest = { showFilters = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // The permission launcher is passed down so the nearby sort can ask for location from
        // inside the sheet.
        FilterSheet(state, model, locationPermission, onDone = { showFilters = false })
    }
    // The dialog returns both ends together; they are applied and the dialog is closed in one
    // step.
    if (showDates) FreeDaysDialog(checkIn, checkOut, onDismiss = { showDates = false }) { from, to ->
        model.setDateRange(from, to)
        // Closing after setDateRange, so the chip above already shows the new range when the
        // dialog goes away.
        showDates = false
    }
}

/** Qidiruvsiz bosh sahifa: hududlar, karusel, eng ko'p bron qilinganlar, so'nggi ko'rilganlar, tasma va statistika. */
private fun androidx.compose.foundation.lazy.LazyListScope.homeSections(
    state: HomeUiState,
    model: HomeViewModel,
    store: LocalStore,
    onOpenDacha: (Dacha) -> Unit,
) {
    // groupBy keeps first-seen order, so regions follow the order of dachas in state.all.
    val districts = state.all.groupBy { it.location }.toList()
    // A null bronCount counts as 0 and is left out; at most the ten most booked remain, highest
    // first.
    val top = state.all.filter { (it.bronCount ?: 0) > 0 }.sortedByDescending { it.bronCount ?: 0 }.take(10)
    // Same rule as above for ratings: null or zero is left out, and the top ten remain.
    val rated = state.all.filter { (it.rating ?: 0.0) > 0.0 }.sortedByDescending { it.rating ?: 0.0 }.take(10)
    // Keeps the stored order and drops ids that are not in the loaded list.
    val recent = store.getRecentlyViewedIds().mapNotNull { id -> state.all.firstOrNull { it.id == id } }
    val fresh = state.all.filter { it.isNew() }
    // The feed uses the same filtered list as search mode, under the current sort and filters.
    val feed = state.filtered
    if (districts.isNotEmpty()) item {
        // Tapping a region sets it as a filter, which makes searching true and turns the screen
        // into results.
        Column { SectionHeader("Hududlar", null); DistrictRow(districts) { model.setRegion(it) } }
    }
    if (state.all.isNotEmpty()) item {
        // The whole loaded list goes into the carousel, with free badges enabled.
        Column { SectionHeader("Tanlangan dachalar", null); CenteredCarousel(state.all, showFreeBadge = true, onClick = onOpenDacha) }
    }
    if (top.isNotEmpty()) item {
        Column {
            // The header action sets the sort by the exact name used in SORT_ORDERS.
            SectionHeader("Eng ko'p bron qilinganlar") { model.setSortOrder("Mashhur") }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The key and content type helpers read from top by index.
                items(top.size, key = MostBookedKeyAt({ it.id }, top), contentType = MostBookedContentTypeAt(MostBookedDefaultContentType, top)) { i ->
                    MostBookedItemContent(top, onOpenDacha)(this, i)
                }
            }
        }
    }
    if (rated.isNotEmpty()) item {
        Column {
            SectionHeader("Yuqori reyting") { model.setSortOrder("Yuqori reyting") }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(rated.size, key = TopRatedKeyAt({ it.id }, rated), contentType = TopRatedContentTypeAt(TopRatedDefaultContentType, rated)) { i ->
                    val dacha = rated[i]
                    // Remembered per callback and dacha, so the card keeps the same click action
                    // across recompositions.
                    MostBookedCard(dacha, onClick = remember(onOpenDacha, dacha) { TopRatedOpenAction(onOpenDacha, dacha) })
                }
            }
        }
    }
    if (recent.isNotEmpty()) item {
        Column {
            SectionHeader("Yaqinda ko'rilganlar", null)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // RecentlyViewedItem is cast to the item-content type that items expects; keys are
                // the dacha ids.
                @Suppress("UNCHECKED_CAST")
                items(recent.size, key = { recent[it].id }, itemContent = RecentlyViewedItem(recent, onOpenDacha) as @Composable LazyItemScope.(Int) -> Unit)
            }
        }
    }
    // The new listings are added as items of the outer list, not as a nested row.
    if (fresh.isNotEmpty()) {
        item { SectionHeader("Yangi e'lonlar") { model.setSortOrder("Eng yangi") } }
        // The "new-" prefix keeps these keys apart from the plain id keys of the feed below,
        // because one dacha may appear in both sections.
        items(fresh.size, key = NewListingsKeyAt({ "new-${it.id}" }, fresh), contentType = NewListingsContentTypeAt(NewListingsDefaultContentType, fresh)) { i ->
            NewListingsItemContent(fresh, onOpenDacha)(this, i)
        }
    }
    // The feed items also go straight into the outer list, below the new listings.
    if (feed.isNotEmpty()) {
        item { SectionHeader("Siz uchun", null) }
        items(feed.size, key = DachaListKeyAt({ it.id }, feed), contentType = DachaListContentTypeAt(DachaListDefaultContentType, feed)) { i ->
            DachaListItemContent(feed, onOpenDacha)(this, i)
        }
    }
    // The statistics card appears only when stats have been loaded.
    state.stats?.let { s ->
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(16.dp)) {
                Text("QuadaNia raqamlarda", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Each pair holds the number shown large and its label under it.
                    listOf("${s.dachalar}" to "dacha", "${s.bookings}" to "bron", "${s.users}" to "foydalanuvchi").forEach { (n, label) ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(n, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold, color = boldGreen)
                            Text(label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

/** Bron yoki fikr uchun banner: belgi, matn, tugma va (bo'lsa) yopish. */
@Composable
private fun HomeBanner(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    action: @Composable RowScope.() -> Unit,
    onAction: () -> Unit,
    onClose: (() -> Unit)? = null,
) {
    // The icon, then the text, which fills the remaining width, then the action button; the close
    // button is added at the end only when given.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.primaryContainer).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(boldGreen), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Titles hold dacha names and are cut to one line, so a long name cannot push the
            // buttons off the row.
            Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.labelMedium)
        }
        TextButton(onClick = onAction, content = action)
        // Only the review banner passes onClose; the booking banner has no close button.
        if (onClose != null) IconButton(onClick = onClose, modifier = Modifier.size(28.dp), content = L.bannerCloseIcon)
    }
}

/** Filtr oynasi: hudud, sig'im, xonalar, narx, reyting, saralash, qulayliklar va bugun bo'shlari. */
@Composable
private fun FilterSheet(
    state: HomeUiState,
    viewModel: HomeViewModel,
    locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    onDone: () -> Unit,
) {
    // The context is needed only by the sort chips, for the location permission check.
    val context = LocalContext.current
    val amenities = state.availableAmenities
    val chips = Arrangement.spacedBy(8.dp)
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp, 0.dp, 16.dp, 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Filtrlar", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Clears every filter at once; the sheet stays open.
            TextButton(onClick = viewModel::clearFilters, content = L.clearFiltersLabel)
        }
        Text("Hudud", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = chips) {
            // Unlike the edit screen's region row, all REGIONS entries are shown here, index 0
            // included.
            items(REGIONS.size, key = RegionFilterKey({ it }, REGIONS), contentType = RegionFilterContentType(RegionFilterDefaultContentType, REGIONS)) { i ->
                with(RegionFilterChipItem(REGIONS, state, viewModel, boldGreen)) { Content(i) }
            }
        }
        Text("Sig'im", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = chips) {
            items(CAPACITY_OPTIONS.size, key = CapacityFilterKey({ it }, CAPACITY_OPTIONS), contentType = CapacityFilterContentType(CapacityFilterDefaultContentType, CAPACITY_OPTIONS)) { i ->
                with(CapacityFilterChipItem(CAPACITY_OPTIONS, state, viewModel, boldIndigo)) { Content(i) }
            }
        }
        Text("Xonalar", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = chips) {
            items(ROOMS_OPTIONS.size, key = RoomsFilterKey({ it }, ROOMS_OPTIONS), contentType = RoomsFilterContentType(RoomsFilterDefaultContentType, ROOMS_OPTIONS)) { i ->
                with(RoomsFilterChipItem(ROOMS_OPTIONS, state, viewModel, boldIndigo)) { Content(i) }
            }
        }
        Text("Narx", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = chips) {
            // Price chips have no key or content type, so they are tracked by position.
            items(PRICE_BUCKETS.size) { i -> PriceFilterChipItem(PRICE_BUCKETS, state, viewModel, boldOrange)(this, i) }
        }
        Text("Reyting", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = chips) {
            items(RATING_OPTIONS.size, key = RatingFilterKey({ it }, RATING_OPTIONS), contentType = RatingFilterContentType(RatingFilterDefaultContentType, RATING_OPTIONS)) { i ->
                RatingFilterChipItem(RATING_OPTIONS, state, viewModel, ratingGold)(this, i)
            }
        }
        Text("Saralash", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = chips) {
            items(SORT_ORDERS.size, key = SortFilterKey({ it }, SORT_ORDERS), contentType = SortFilterContentType(SortFilterDefaultContentType, SORT_ORDERS)) { i ->
                SortFilterChipItem(SORT_ORDERS, state, context, viewModel, locationPermission, boldGreenDeep)(this, i)
            }
        }
        // The amenities row is hidden when the loaded data offers none.
        if (amenities.isNotEmpty()) {
            Text("Qulayliklar", fontWeight = FontWeight.SemiBold)
            LazyRow(horizontalArrangement = chips) {
                items(amenities.size, key = AmenityFilterKey({ it }, amenities), contentType = AmenityFilterContentType(AmenityFilterDefaultContentType, amenities)) { i ->
                    val a = amenities[i]
                    // Toggles membership, so a second tap removes the amenity.
                    ColoredFilterChip(a in state.amenities, { viewModel.toggleAmenity(a) }, a, boldGreenDeep)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Faqat bugun bo'shlar", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Switch(checked = state.onlyFreeToday, onCheckedChange = viewModel::setOnlyFreeToday)
        }
        // The count follows state.filtered, so it updates as chips change; the button only closes
        // the sheet.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("${state.filtered.size} ta dachani ko'rsatish") }
    }
}

/** Bo'sh kunlar oralig'i: birinchi bosilgan kun — kirish, keyingisi — chiqish. */
@Composable
private fun FreeDaysDialog(checkIn: String?, checkOut: String?, onDismiss: () -> Unit, onPick: (String, String) -> Unit) {
    // The dialog opens on the month of the current check-in, or today's month when there is none
    // or it does not parse.
    val start = DateUtils.parse(checkIn ?: DateUtils.today()) ?: DateUtils.todayCalendar()
    // Calendar months count from 0, which the wrap-around arrows below keep in range.
    var year by remember { mutableStateOf(start.get(Calendar.YEAR)) }
    var month by remember { mutableStateOf(start.get(Calendar.MONTH)) }
    // The selection is kept as local copies; it goes to onPick only on confirm, so dismissing
    // leaves the current range unchanged.
    var from by remember { mutableStateOf(checkIn) }
    var to by remember { mutableStateOf(checkOut) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = L.freeDaysTitle,
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Going back from month 0 moves to month 11 of the year before.
                    IconButton(onClick = { if (month == 0) { month = 11; year-- } else month-- }, content = L.previousMonthIcon)
                    Text(DateUtils.monthYearLabel(year, month), Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                    // Going forward from month 11 moves to month 0 of the next year.
                    IconButton(onClick = { if (month == 11) { month = 0; year++ } else month++ }, content = L.nextMonthIcon)
                }
                Row { listOf("Du", "Se", "Ch", "Pa", "Ju", "Sh", "Ya").forEach { Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) } }
                // Each week is a list of day strings in which null marks an empty cell; such cells
                // are drawn empty and cannot be tapped.
                DateUtils.monthGrid(year, month).forEach { week ->
                    Row {
                        week.forEach { day ->
                            val a = from
                            val b = to
                            val picked = day != null && (day == a || day == b || (a != null && b != null && day > a && day < b))
                            // Past days are dimmed and cannot be tapped.
                            val open = day != null && !DateUtils.isPast(day)
                            Box(
                                Modifier.weight(1f).aspectRatio(1f).padding(2.dp).clip(CircleShape)
                                    .background(if (picked) boldGreen else Color.Transparent)
                                    .clickable(enabled = open) {
                                        // A tap starts a new range when nothing is picked yet,
                                        // when a full range already exists, or when the day is not
                                        // after the start; otherwise it sets the end. So picking a
                                        // start and then an earlier day moves the start.
                                        if (a == null || b != null || day!! <= a) { from = day; to = null } else to = day
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                if (day != null) Text(
                                    day.takeLast(2).trimStart('0'),
                                    color = when { picked -> Color.White; open -> Color.Unspecified; else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .4f) },
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onPick(from!!, to!!) }, enabled = from != null && to != null, content = L.pickDatesLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = L.cancelDatesLabel) },
    )
}

/** Filtr chipi: tanlanganda o'z rangida, oq yozuv bilan. */
@Composable
internal fun ColoredFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    accentColor: Color,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    // When unselected, the chip keeps the default FilterChip colours; when selected it uses the
    // accent colour with a white label and icon.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = leadingIcon,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = accentColor,
            selectedLabelColor = Color.White,
            selectedLeadingIconColor = Color.White,
        ),
    )
}

/**
 * Returns a slot lambda, so the same tint can be passed wherever an icon slot is expected.
 */
internal fun starIcon(tint: Color): @Composable () -> Unit = { Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = tint) }

/**
 * Sets the price bucket; the view model decides what the bucket filters.
 */
internal class PriceFilterAction(private val viewModel: HomeViewModel, private val bucket: String) : () -> Unit {
    override fun invoke() = viewModel.setPriceBucket(bucket)
}

/**
 * Sets the minimum rating for this chip.
 */
internal class RatingFilterAction(private val viewModel: HomeViewModel, private val rating: Double) : () -> Unit {
    override fun invoke() = viewModel.setMinRating(rating)
}

/** Saralash chipi; "Yaqin atrofda" oldin joylashuvni oladi (ruxsat bo'lmasa so'raydi). */
internal class SortFilterAction(
    private val order: String,
    private val context: Context,
    private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: HomeViewModel,
) : () -> Unit {
    /**
     * The sort order is set right away in every case, and for the nearby sort the location arrives
     * later through setUserLocation.
     */
    override fun invoke() {
        if (order == "Yaqin atrofda") {
            // With the permission already granted, the location is read at once; otherwise the
            // prompt is shown and the launcher's callback reads it after a grant.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                useLastLocation(context, viewModel)
            } else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        viewModel.setSortOrder(order)
    }
}

/** Qurilmaning oxirgi ma'lum joylashuvi (GPS, keyin tarmoq). */
@SuppressLint("MissingPermission")
private fun useLastLocation(context: Context, viewModel: HomeViewModel) {
    // Returns without changes when the location service is unavailable.
    val lm = context.getSystemService(LocationManager::class.java) ?: return
    // GPS is asked first, then the network; a provider that throws or has no fix is skipped.
    val loc = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() } ?: return
    // Nothing is set when neither provider has a last known location.
    viewModel.setUserLocation(loc.latitude, loc.longitude)
}

/** Eng ko'p bron qilingan (va reytingli) dacha kartasi. */
@Composable
internal fun MostBookedCard(dacha: Dacha, onClick: () -> Unit) {
    // Fixed width so cards line up in the horizontal rows; the whole card is clickable.
    Column(Modifier.width(170.dp).clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface).clickable(onClick = onClick)) {
        DachaThumb(dacha, Modifier.fillMaxWidth().aspectRatio(1.4f))
        Column(Modifier.padding(10.dp)) {
            Text(dacha.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null booking count shows as 0 and a null rating as a dash.
            Text("${dacha.bronCount ?: 0} ta bron · ★ ${dacha.rating ?: "—"}", style = MaterialTheme.typography.labelSmall)
            // The price uses displayPrice formatted by Money.full and is kept to one line.
            Text(Money.full(dacha.displayPrice), color = Color(0xFF34D399), fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
}

/** So'nggi ko'rilgan dacha: kichik rasm va nom. */
@Composable
internal fun RecentlyViewedCard(dacha: Dacha, onClick: () -> Unit) {
    // Fixed width so names are cut with an ellipsis instead of widening the row.
    Column(Modifier.width(120.dp).clickable(onClick = onClick)) {
        DachaThumb(dacha, Modifier.size(120.dp).clip(RoundedCornerShape(16.dp)))
        Text(dacha.name, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Dachaning birinchi rasmi; rasm bo'lmasa bir rangli joy. */
@Composable
private fun DachaThumb(dacha: Dacha, modifier: Modifier) {
    // Remembered so each thumbnail keeps one repository while it stays composed.
    val repo = remember { DachaRepository() }
    val photo = dacha.photos.firstOrNull()
    // Only the first photo is used; with no photos, the given modifier is filled with a plain
    // colour.
    if (photo != null) AsyncImage(repo.photoUrl(photo), dacha.name, modifier, contentScale = ContentScale.Crop)
    else Box(modifier.background(boldIndigo))
}
