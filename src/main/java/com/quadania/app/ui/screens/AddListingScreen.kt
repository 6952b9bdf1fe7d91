/*
 * Builds the new-listing form on top of AddListingViewModel. Every field edit goes through
 * viewModel.update with a copied state, and the screen redraws from the collected state flow.
 * Photos come from the system multi-content picker, regions from REGIONS, rules and amenities from
 * their option lists, and the location from a one-shot device fix. Submit hands the user name, the
 * local store, the owner phone and the content resolver to the view model. Once state.submitted
 * turns true, the form is replaced by a confirmation that reads the first stored listing request.
 */
package com.quadania.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationListener
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.AMENITY_OPTIONS
import com.quadania.app.data.model.REGIONS
import com.quadania.app.data.model.RULE_OPTIONS
import com.quadania.app.data.model.RuleState
import com.quadania.app.ui.components.HouseRulesEditor
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.AddListingViewModel
import com.quadania.app.ui.viewmodel.MAX_LISTING_PHOTOS
import com.quadania.app.ui.viewmodel.MAX_LISTING_PRICE
import com.quadania.app.util.LocationTracker
import com.quadania.app.util.Money

/** Yangi e'lon: forma, hudud, rasmlar (8 tagacha), qoidalar, qulayliklar, joylashish tartibi va joylashuv. */
@Composable
fun AddListingScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    viewModel: AddListingViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Remembered, so LocalStore.get runs only on the first composition of this screen and not on
    // every recomposition.
    val store = remember { LocalStore.get(context) }
    // The holder itself is passed to AddListingRegionItem below, while state is the snapshot this
    // composition reads.
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    // The picker accepts several images in one pick and passes the whole list to addPhotos. The
    // picker applies no count limit itself; in this screen only the header button is disabled at
    // the limit.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { viewModel.addPhotos(it) }
    // The first entry of REGIONS is left out, so the chip count and the index handed to each chip
    // refer to this shortened list.
    val regions = REGIONS.drop(1)

    Scaffold(topBar = { TopAppBar(title = { Text("E'lon qo'shish") }, navigationIcon = { IconButton(onClick = onBack) { backIcon() } }) }) { inner ->
        if (state.submitted) {
            // Qurilmadagi so'rov yozuvi: holati va (bo'lsa) rasmlar xatosi.
            val request = remember { store.getListingRequests().firstOrNull() }
            // The request read above is remembered without keys, so it is fetched once when this
            // view first shows. If the store holds no requests it is null, and the status and note
            // lines are skipped.
            Column(Modifier.fillMaxSize().padding(inner).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("E'lon yuborildi", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Moderator tekshirgach, e'lon ro'yxatda ko'rinadi.")
                request?.let { Text("Holati: ${listingStatusLabel(it.status)}") }
                request?.note?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = onDone) { Text("Tayyor") }
            }
            // Leaves the Scaffold content early, so the form below is not drawn once the listing
            // was submitted.
            return@Scaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { ListingField("Nomi", state.name) { v -> viewModel.update { it.copy(name = v) } } }
            item {
                // tooHigh only switches on the error styling and hint text; the typed value is
                // still stored in the state.
                ListingField("Narx (so'm/kecha)", state.price, number = true, tooHigh = state.priceExceedsMax) { v -> viewModel.update { it.copy(price = v) } }
            }
            item { ListingField("Sig'im (kishi)", state.capacity, number = true) { v -> viewModel.update { it.copy(capacity = v) } } }
            item { ListingField("Xonalar soni", state.rooms, number = true) { v -> viewModel.update { it.copy(rooms = v) } } }
            item { ListingField("Telefon", state.phone) { v -> viewModel.update { it.copy(phone = v) } } }
            item { ListingField("Tavsif", state.description) { v -> viewModel.update { it.copy(description = v) } } }
            item { ListingField("Manzil", state.address) { v -> viewModel.update { it.copy(address = v) } } }
            item { Text("Hudud", fontWeight = FontWeight.Bold) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip renderer is built per composition of this row, then called with the
                    // item scope and index for each region.
                    val chip = AddListingRegionItem(regions, viewModel, stateHolder)
                    items(regions.size) { chip(this, it) }
                }
            }
            item {
                PhotosHeader(state.photos.size) { picker.launch("image/*") }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Built from the current photos list and the view model, then called once per
                    // photo index.
                    val thumb = IndexedPhotoItemContent(state.photos, viewModel)
                    items(state.photos.size) { thumb(this, it) }
                }
            }
            item { RuleStatesEditor(state.ruleStates, viewModel::setRuleState) }
            item { AmenitiesEditor(state.selectedAmenities, viewModel::toggleAmenity, viewModel::setAmenityDetail) }
            item { HouseRulesEditor(state.house, viewModel::setHouse) }
            item { LocationPicker(state.lat, state.lng, viewModel::setPickedLocation) }
            // The error item is added only when state.error is non-null, so no empty row is left
            // otherwise.
            state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            item {
                // Disabled while submitting, so taps during a running submission are ignored. A
                // missing user name is passed as an empty string.
                Button(
                    onClick = { viewModel.submit(store.userName.orEmpty(), store, store.ownerPhone, context.contentResolver) },
                    enabled = !state.submitting,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (state.submitting) "Yuborilmoqda..." else "E'lonni yuborish") }
            }
        }
    }
}

/**
 * Maps a stored status code to its label. Any value other than "approved" or "rejected", including
 * unknown codes, shows the under-review label.
 */
private fun listingStatusLabel(status: String): String = when (status) {
    "approved" -> "Tasdiqlangan"
    "rejected" -> "Rad etilgan"
    else -> "Ko'rib chiqilmoqda"
}

/** Hudud tanlash chipi. */
@Composable
internal fun RegionChip(region: String, selected: Boolean, onSelect: () -> Unit) {
    FilterChip(selected = selected, onClick = onSelect, label = { Text(region) })
}

/** E'lon formasining bitta matn maydoni; narx chegaradan oshsa xato ko'rsatadi. */
@Composable
internal fun ListingField(label: String, value: String, number: Boolean = false, tooHigh: Boolean = false, onChange: (String) -> Unit) {
    // For number fields every non-digit character is dropped before onChange, so pasting "12 000"
    // stores "12000" and a minus sign or decimal point can never be entered.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(if (number) it.filter { c -> c.isDigit() } else it) },
        label = { Text(label) },
        isError = tooHigh,
        supportingText = if (tooHigh) ({ Text("Narx ${Money.full(MAX_LISTING_PRICE)} so'mdan oshmasin") }) else null,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun PhotosHeader(count: Int, onPick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the title take all the width left of the button; the counter shows the
        // current count against MAX_LISTING_PHOTOS.
        Text("Rasmlar ($count/$MAX_LISTING_PHOTOS)", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Disabled once count reaches MAX_LISTING_PHOTOS, which keeps the picker from being opened
        // again at the limit.
        OutlinedButton(onClick = onPick, enabled = count < MAX_LISTING_PHOTOS) { Text("Rasm qo'shish") }
    }
}

/** Tanlangan (hali yuklanmagan) rasm; burchakdagi tugma uni olib tashlaydi. */
@Composable
internal fun PhotoThumb(uri: Uri, onRemove: () -> Unit) {
    // The remove control is a 26 dp circle laid over the top-end corner of the 96 dp image, and
    // its clickable calls onRemove.
    Box(Modifier.size(96.dp)) {
        // Crop scaling fills the square and cuts off the overflow, so photos of any aspect ratio
        // give equal thumbnails.
        AsyncImage(
            model = uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().clip(MaterialTheme.shapes.medium),
            contentScale = ContentScale.Crop,
        )
        Box(
            Modifier.align(Alignment.TopEnd).padding(4.dp).size(26.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Olib tashlash", modifier = Modifier.size(16.dp), tint = Color.White)
        }
    }
}

/** Har bir qoida: mumkin / mumkin emas; tanlanganini qayta bosish belgilanmagan holatga qaytaradi. */
@Composable
internal fun RuleStatesEditor(ruleStates: Map<String, RuleState>, onSet: (String, RuleState) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Qoidalar", fontWeight = FontWeight.Bold)
        // Rules missing from the map count as UNSET, so a fresh form shows no chip selected for
        // any rule.
        RULE_OPTIONS.forEach { rule ->
            val cur = ruleStates[rule] ?: RuleState.UNSET
            Text(rule, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each rule gets two chips. Tapping the selected chip sends UNSET and tapping the
                // other one sends its state. For example, with cur ALLOWED, "Mumkin" gives UNSET
                // and "Mumkin emas" gives BANNED.
                listOf(RuleState.ALLOWED to "Mumkin", RuleState.BANNED to "Mumkin emas").forEach { (st, label) ->
                    FilterChip(
                        selected = cur == st,
                        onClick = { onSet(rule, if (cur == st) RuleState.UNSET else st) },
                        label = { Text(label) },
                    )
                }
            }
        }
    }
}

/** Qulayliklar; tanlanganlarning soni yoki o'lchami alohida yoziladi. */
@Composable
internal fun AmenitiesEditor(selected: Map<String, String>, onToggle: (String) -> Unit, onDetail: (String, String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Qulayliklar", fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // An amenity counts as selected when its label is a key of selected; the map value
            // holds that amenity's detail text.
            AMENITY_OPTIONS.forEach { o ->
                FilterChip(selected = o.label in selected, onClick = { onToggle(o.label) }, label = { Text(o.label) })
            }
        }
        // A detail field appears only for options that have a detailHint and are currently
        // selected, so deselecting an amenity removes its field. A selected amenity with no stored
        // text shows an empty field.
        AMENITY_OPTIONS.filter { it.detailHint != null && it.label in selected }.forEach { o ->
            OutlinedTextField(
                value = selected[o.label].orEmpty(),
                onValueChange = { onDetail(o.label, it) },
                label = { Text(o.label) },
                placeholder = { Text(o.detailHint.orEmpty()) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Dacha joylashuvi qurilmaning joriy joylashuvidan olinadi (birinchi aniqlangan nuqta). */
@Composable
internal fun LocationPicker(lat: Double?, lng: Double?, onPicked: (Double, Double) -> Unit) {
    val context = LocalContext.current
    // Survives recomposition and changes only on the next locate attempt or permission result.
    var failed by remember { mutableStateOf(false) }
    // Remembered once, so the same listener object is passed to both start and stop. It captures
    // the onPicked given at first composition.
    val listener = remember {
        object : LocationListener {
            override fun onLocationChanged(location: android.location.Location) {
                // After delivering the first fix the listener unregisters itself, so each button
                // press takes only one point.
                onPicked(location.latitude, location.longitude)
                LocationTracker.stop(context, this)
            }
        }
    }
    // A false return from LocationTracker.start marks the attempt as failed, and a later
    // successful start clears the error.
    val locate = { failed = !LocationTracker.start(context, listener) }
    // A denied permission sets failed directly; a granted one starts locating.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) locate() else failed = true }
    // Stops the listener when the picker leaves composition, in case no fix arrived before then.
    DisposableEffect(Unit) { onDispose { LocationTracker.stop(context, listener) } }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Joylashuv", fontWeight = FontWeight.Bold)
        // Locale.US keeps a dot as the decimal separator, so 41.3110812 prints as "41.31108".
        Text(if (lat != null && lng != null) "%.5f, %.5f".format(java.util.Locale.US, lat, lng) else "Belgilanmagan")
        if (failed) Text("Joylashuvni aniqlab bo'lmadi", color = MaterialTheme.colorScheme.error)
        // The permission is checked on each press, and the request dialog is launched only while
        // fine location is not yet granted.
        OutlinedButton(onClick = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) locate()
            else permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }) { Text("Joriy joylashuvni olish") }
    }
}
