/*
 * Renders the edit form for one listing and sends every change back to EditListingViewModel, whose
 * state drives what is shown. The view model is loaded once per dachaId and shows a loader, a
 * not-found message or the form. Text fields, the region chips and the editors each replace one
 * part of the state through viewModel.update or a setter; nothing goes to the server until
 * save(store) is called. Deleting a stored photo takes two steps: PhotoDeleteRequest puts the
 * photo in photoToDelete, and the dialog at the end of the screen deletes it only after the user
 * confirms.
 */
package com.quadania.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.REGIONS
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.components.HouseRulesEditor
import com.quadania.app.ui.components.PremiumLoader
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.EditListingViewModel
import kotlinx.coroutines.launch

/** E'lonni tahrirlash: maydonlar, chegirma, rasmlar (o'chirish, asosiy qilish, qo'shish), kunlik narxlar, Telegram'ga yuborish. */
@Composable
fun EditListingScreen(
    dachaId: Int,
    cached: Dacha?,
    onBack: () -> Unit,
    onDayPrices: (Int, Long) -> Unit,
    viewModel: EditListingViewModel = viewModel(),
) {
    // The context is read here so the store and picker below can use it.
    val context = LocalContext.current
    // Remembered so the store is looked up once for this composition, not on every recomposition.
    val store = remember { LocalStore.get(context) }
    // Each time the screen enters composition it gets its own repository; the Telegram button and
    // the photo rows share it.
    val repository = remember { DachaRepository() }
    val scope = rememberCoroutineScope()
    // Each new state from the view model recomposes the screen, so every field below shows the
    // latest value.
    val state by viewModel.state.collectAsState()
    // Holds the stored photo waiting for confirmation; null means no delete dialog is open.
    val photoToDelete = remember { mutableStateOf<String?>(null) }
    // Result text of the last Telegram send; it stays null until the button has been used once.
    val tgResult = remember { mutableStateOf<String?>(null) }
    // The user may pick several images; the list of Uris goes straight to addPhotos, and a
    // cancelled pick yields an empty list.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { viewModel.addPhotos(it) }

    // Keyed on dachaId, so the load runs once for each id and not on recomposition; cached is
    // passed along for the view model to use.
    LaunchedEffect(dachaId) { viewModel.load(dachaId, store, cached) }

    Scaffold(topBar = { TopAppBar(title = { Text("E'lonni tahrirlash") }, navigationIcon = { IconButton(onClick = onBack) { backIcon() } }) }) { inner ->
        when {
            // Loading is checked before notFound, so a load still in progress never shows the
            // not-found message.
            state.loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) { PremiumLoader(size = 48.dp) }
            state.notFound -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) { Text("E'lon topilmadi") }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The price text is parsed here; text that is not a plain number, such as
                        // one with a space inside it, becomes 0.
                        OutlinedButton(onClick = { onDayPrices(dachaId, state.price.toLongOrNull() ?: 0L) }) { Text("Kunlik narxlar") }
                        OutlinedButton(onClick = {
                            scope.launch {
                                // A null result is shown as the success text, and any non-null
                                // string is shown as it was returned.
                                tgResult.value = repository.dachaTgPost(dachaId) ?: "Telegram'ga yuborildi"
                            }
                        }) { Text("Telegram'ga yuborish") }
                    }
                }
                // This line appears only after a send has finished, and stays visible until the
                // screen leaves composition.
                tgResult.value?.let { item { Text(it, color = MaterialTheme.colorScheme.primary) } }
                // Each field writes back through update with a copy of the state, so only the
                // edited property changes.
                item { ListingField("Nomi", state.name) { v -> viewModel.update { it.copy(name = v) } } }
                item { ListingField("Narx (so'm/kecha)", state.price, number = true) { v -> viewModel.update { it.copy(price = v) } } }
                item { ListingField("Sig'im (kishi)", state.capacity, number = true) { v -> viewModel.update { it.copy(capacity = v) } } }
                item { ListingField("Xonalar soni", state.rooms, number = true) { v -> viewModel.update { it.copy(rooms = v) } } }
                item { ListingField("Telefon", state.phone) { v -> viewModel.update { it.copy(phone = v) } } }
                item { ListingField("Tavsif", state.description) { v -> viewModel.update { it.copy(description = v) } } }
                item { ListingField("Manzil", state.address) { v -> viewModel.update { it.copy(address = v) } } }
                item { Text("Chegirma", fontWeight = FontWeight.Bold) }
                // The discount percent and its dates are kept as raw text; the hint labels give
                // the expected date pattern.
                item { ListingField("Chegirma (%)", state.discountPercent, number = true) { v -> viewModel.update { it.copy(discountPercent = v) } } }
                item { ListingField("Boshlanishi (yyyy-MM-dd)", state.discountFrom) { v -> viewModel.update { it.copy(discountFrom = v) } } }
                item { ListingField("Tugashi (yyyy-MM-dd)", state.discountTo) { v -> viewModel.update { it.copy(discountTo = v) } } }
                item { Text("Hudud", fontWeight = FontWeight.Bold) }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Index 0 of REGIONS is skipped: with five entries, indices 1 to 4 become
                        // chips.
                        items(REGIONS.size - 1) { i ->
                            val r = REGIONS[i + 1]
                            // Tapping a chip only sets the region; there is no way to clear it
                            // from this row.
                            RegionChip(r, state.region == r) { viewModel.update { it.copy(region = r) } }
                        }
                    }
                }
                // The count covers stored and newly picked photos together; the button opens the
                // image picker.
                item { PhotosHeader(state.existingPhotos.size + state.newPhotos.size) { picker.launch("image/*") } }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both item builders are created once per row composition and then called
                        // with the row scope and an index.
                        val existing = PhotoListItem(state.existingPhotos, repository, viewModel, store, photoToDelete)
                        val added = PhotoThumbItem(state.newPhotos, viewModel)
                        // Stored photos come first and newly picked ones after them, each indexed
                        // within its own list.
                        items(state.existingPhotos.size) { existing(this, it) }
                        items(state.newPhotos.size) { added(this, it) }
                    }
                }
                // Each editor receives its slice of state and a view-model method reference as its
                // change callback.
                item { RuleStatesEditor(state.ruleStates, viewModel::setRuleState) }
                item { AmenitiesEditor(state.selectedAmenities, viewModel::toggleAmenity, viewModel::setAmenityDetail) }
                item { HouseRulesEditor(state.house, viewModel::setHouse) }
                item { LocationPicker(state.lat, state.lng, viewModel::setPickedLocation) }
                // A save or load error appears just above the save button.
                state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                if (state.saved) item { Text("O'zgarishlar saqlandi", color = MaterialTheme.colorScheme.primary) }
                item {
                    // Disabled while saving so the same edits cannot start a second save.
                    Button(onClick = { viewModel.save(store) }, enabled = !state.saving, modifier = Modifier.fillMaxWidth()) {
                        Text(if (state.saving) "Saqlanmoqda..." else "Saqlash")
                    }
                }
            }
        }
    }

    // Shown whenever photoToDelete is set; both buttons and dismissal clear it, and only the
    // confirm button deletes.
    photoToDelete.value?.let { photo ->
        AlertDialog(
            onDismissRequest = { photoToDelete.value = null },
            title = { Text("Rasmni o'chirasizmi?") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteExistingPhoto(photo, store); photoToDelete.value = null }) { Text("Ha, o'chirish") }
            },
            dismissButton = { TextButton(onClick = { photoToDelete.value = null }) { Text("Bekor") } },
        )
    }
}

/** Rasmning yopish tugmasi: o'chirishni darhol emas, tasdiqlash oynasi orqali so'raydi. */
internal class PhotoDeleteRequest(
    private val photo: String,
    private val photoToDelete: MutableState<String?>,
) : () -> Unit {
    /**
     * Sets only the pending photo, which opens the dialog in EditListingScreen; nothing is deleted
     * here.
     */
    override fun invoke() {
        photoToDelete.value = photo
    }
}

/** Rasmni asosiy (birinchi) qiladi. */
internal class PhotoSetPrimaryAction(
    private val viewModel: EditListingViewModel,
    private val photo: String,
    private val store: LocalStore,
) : () -> Unit {
    /**
     * Passes the store on so the view model can use it along with the photo it makes primary.
     */
    override fun invoke() {
        viewModel.makeMainPhoto(photo, store)
    }
}

/** Hali yuklanmagan yangi rasmni olib tashlaydi. */
internal class PhotoDeleteAction(
    private val viewModel: EditListingViewModel,
    private val uri: Uri,
) : () -> Unit {
    /**
     * Works on a picked Uri that has not been stored yet, so no confirmation is asked.
     */
    override fun invoke() {
        viewModel.removeNewPhoto(uri)
    }
}
