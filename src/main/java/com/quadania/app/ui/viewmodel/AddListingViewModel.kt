/*
 * Keeps one AddListingUiState in a StateFlow, and the form's mutators replace it with copies.
 * submit validates that state and records a local ListingRequest in LocalStore before any network
 * work. In viewModelScope it then sends a SubmitListingRequest and, if the server accepts it,
 * uploads compressed photos through editDacha. The outcome is written back to the local record's
 * note and remoteId and reported to the UI through submitting, submitted and error.
 */
package com.quadania.app.ui.viewmodel

import android.content.ContentResolver
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.EditDachaRequest
import com.quadania.app.data.model.HouseRules
import com.quadania.app.data.model.ListingRequest
import com.quadania.app.data.model.RuleState
import com.quadania.app.data.model.SubmitListingRequest
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.ErrorReporter
import com.quadania.app.util.ImageCodec

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Applied in addPhotos after merging and de-duplication.
 */
const val MAX_LISTING_PHOTOS = 8
/**
 * Compared by AddListingUiState.priceExceedsMax; any price above it makes isValid false.
 */
const val MAX_LISTING_PRICE = 500_000_000L

class AddListingViewModel(
    private val repository: DachaRepository = DachaRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(AddListingUiState())
    val state: StateFlow<AddListingUiState> = _state.asStateFlow()

    /**
     * Generic hook for plain field edits: whatever transform returns replaces the state wholesale,
     * with no checks.
     */
    fun update(transform: (AddListingUiState) -> AddListingUiState) {
        _state.value = transform(_state.value)
    }

    fun addPhotos(uris: List<Uri>) {
        val current = _state.value
        // New URIs go after existing ones, and distinct keeps the first occurrence before the list
        // is cut. For example, 7 existing plus 3 new distinct URIs keeps the first 8, so the last
        // two new ones are dropped.
        val merged = (current.photos + uris).distinct().take(MAX_LISTING_PHOTOS)
        _state.value = current.copy(photos = merged)
    }

    fun removePhoto(uri: Uri) {
        // Drops every entry equal to uri and does nothing if it is absent.
        _state.value = _state.value.copy(photos = _state.value.photos.filterNot { it == uri })
    }

    fun setHouse(h: HouseRules) {
        _state.value = _state.value.copy(house = h)
    }

    fun setRuleState(rule: String, ruleState: RuleState) {
        val current = _state.value
        // Adds or overwrites the entry for rule, even when the key is not among RULE_OPTIONS.
        _state.value = current.copy(ruleStates = current.ruleStates + (rule to ruleState))
    }

    fun toggleAmenity(label: String) {
        val current = _state.value
        // A selected label is removed together with its detail. An unselected one is added with an
        // empty detail, which submit sends as the bare label.
        val next = if (current.selectedAmenities.containsKey(label)) {
            current.selectedAmenities - label
        } else {
            current.selectedAmenities + (label to "")
        }
        _state.value = current.copy(selectedAmenities = next)
    }

    fun setAmenityDetail(label: String, detail: String) {
        val current = _state.value
        // Details attach only to amenities that are already selected, so this never selects a
        // label by itself.
        if (!current.selectedAmenities.containsKey(label)) return
        _state.value = current.copy(selectedAmenities = current.selectedAmenities + (label to detail))
    }

    fun setPickedLocation(lat: Double, lng: Double) {
        _state.value = _state.value.copy(lat = lat, lng = lng)
    }

    /**
     * Without resolver no photos are uploaded, even when the server accepts the listing.
     */
    fun submit(ism: String, store: LocalStore, ownerPhone: String? = null, resolver: ContentResolver? = null) {
        val current = _state.value
        // On failure only error is set; nothing is stored locally and no request is sent.
        if (!current.isValid) {
            _state.value = current.copy(error = "Majburiy maydonlarni to'ldiring: nomi, narx, sig'im, telefon")
            return
        }

        // Xuddi shu nom, hudud va narxli pending so'rov bo'lsa, o'sha yozuv
        // qayta ishlatiladi (error'i tozalanadi, ro'yxatga 2-marta yozilmaydi).
        // Aks holda yangi ListingRequest.
        val existing = store.listingRequests.firstOrNull {
            // The match compares only status, name, region and price; toLong cannot fail because
            // isValid already parsed price. A resubmit with a changed phone or capacity therefore
            // reuses the old record with its old values.
            it.status == "pending" && it.name == current.name && it.location == current.region && it.price == current.price.toLong()
        }
        // A reused record keeps its id and stored fields and only has its note cleared; a new one
        // gets a random UUID.
        val pending = if (existing != null) existing.copy(note = null) else ListingRequest(
            id = UUID.randomUUID().toString(),
            name = current.name,
            location = current.region,
            price = current.price.toLong(),
            capacity = current.capacity.toInt(),
            rooms = current.rooms.toIntOrNull(),
            phone = current.phone,
            description = current.description.takeIf { it.isNotBlank() },
            photoCount = current.photos.size,
            createdAt = System.currentTimeMillis(),
            status = "pending",
        )
        // This write happens before the coroutine, so the request is recorded even if the network
        // call never finishes.
        if (existing == null) store.addListingRequest(pending) else store.updateListingRequest(pending)

        viewModelScope.launch {
            // Starts from the snapshot taken at the top of submit, marks it submitting and clears
            // any earlier error.
            _state.value = current.copy(submitting = true, error = null)
            // Blank text becomes null, and the same ism value fills three fields. Rule keys are
            // joined by state: {A: ALLOWED, B: BANNED, C: UNSET} gives rulesAllowed "A" and
            // rulesBanned "B", and C is left out. Amenities {Wifi: "", Pool: "heated"} give
            // "Wifi,Pool (heated)".
            val request = SubmitListingRequest(
                name = current.name,
                location = current.region,
                price = current.price.toLong(),
                capacity = current.capacity.toInt(),
                rooms = current.rooms.toIntOrNull(),
                phone = current.phone,
                description = current.description.takeIf { it.isNotBlank() },
                ism = ism.takeIf { it.isNotBlank() },
                ownerName = ism.takeIf { it.isNotBlank() },
                guestName = ism.takeIf { it.isNotBlank() },
                ownerPhone = ownerPhone?.takeIf { it.isNotBlank() },
                lat = current.lat,
                lng = current.lng,
                rulesAllowed = current.ruleStates.filterValues { it == RuleState.ALLOWED }.keys.joinToString(",").takeIf { it.isNotBlank() },
                rulesBanned = current.ruleStates.filterValues { it == RuleState.BANNED }.keys.joinToString(",").takeIf { it.isNotBlank() },
                amenities = current.selectedAmenities.entries.joinToString(",") { if (it.value.isNotBlank()) "${it.key} (${it.value})" else it.key }.takeIf { it.isNotBlank() },
                address = current.address.takeIf { it.isNotBlank() },
                checkinTime = current.house.checkIn,
                checkoutTime = current.house.checkOut,
                quietFrom = current.house.quietFrom,
                quietTo = current.house.quietTo,
                marriageCert = if (current.house.marriage) 1 else 0,
                guestTypes = current.house.guestTypes.joinToString(","),
            )
            val result = runCatching {
                repository.submitListing(request)
            }
            // A thrown failure is reported and its message is saved as the record's note. The form
            // falls back to a fixed message when err.message is null, and the early return skips
            // the final state update.
            result.exceptionOrNull()?.let { err ->
                ErrorReporter.report("AddListing", err)
                // Xato matnini ListingRequest yozuviga ham saqlaymiz.
                store.updateListingRequest(pending.copy(note = err.message))
                _state.value = _state.value.copy(submitting = false, error = err.message ?: "Tarmoq xatosi")
                return@launch
            }
            // Cannot throw here, because the failure case has already returned.
            val response = result.getOrThrow()
            // ok false means the server answered but refused; that branch stores response.error
            // and does not report it.
            if (response.ok) {
                // remoteId comes from response.id, which may be null; in that case the photo
                // upload below is skipped.
                store.updateListingRequest(pending.copy(status = "pending", remoteId = response.id))
                // Serverdagi e'lon ID'si va foydalanuvchi ID'si bilan rasmlar
                // editDacha orqali yuklanadi. Bu xato "pending" holatini buzmaydi.
                val serverId = response.id
                val userId = store.accountUserId
                // Uploading needs all four: a server id, a stored account user id, a resolver and
                // at least one photo.
                if (serverId != null && userId != null && resolver != null && current.photos.isNotEmpty()) {
                    // URIs that cannot be read or compressed within the 8,388,608-byte limit are
                    // dropped here, so failedCount covers only batches that fail to upload.
                    val base64List = current.photos.mapNotNull { uri ->
                        ImageCodec.readAndCompressToBase64(
                            resolver = resolver,
                            uri = uri,
                            maxBytes = 8 * 1024 * 1024,
                        )
                    }
                    // 2 tadan, har batchda alohida javobni tekshiramiz;
                    // yuklanmagan rasmlar soni hisoblanadi.
                    var failedCount = 0
                    // Batches run one after another inside this coroutine. For example, 5 images
                    // give batches of 2, 2 and 1, and if the second fails failedCount becomes 2. A
                    // thrown error becomes null through getOrNull and counts like a refusal, so
                    // later batches still run.
                    base64List.chunked(2).forEach { batch ->
                        val editResp = runCatching {
                            repository.editDacha(
                                dachaId = serverId,
                                request = EditDachaRequest(ownerUserId = userId, newPhotos = batch),
                            )
                        }.getOrNull()
                        if (editResp == null || !editResp.ok) failedCount += batch.size
                    }
                    // The note is written only when some batch failed; full success leaves the
                    // record as it was updated above.
                    if (failedCount > 0) {
                        store.updateListingRequest(
                            pending.copy(
                                status = "pending",
                                remoteId = response.id,
                                note = "$failedCount ta rasm yuklanmadi — e'lonni tahrirlab qayta qo'shing",
                            )
                        )
                    }
                }
            } else {
                // Server rad etishi — ErrorReporter'siz; error matni saqlanadi.
                store.updateListingRequest(pending.copy(note = response.error))
            }
            // Reached for both accepted and refused responses, after any photo uploads. submitted
            // follows response.ok only, so failed uploads do not change it.
            _state.value = _state.value.copy(submitting = false, submitted = response.ok, error = if (response.ok) null else response.error)
        }
    }
}
