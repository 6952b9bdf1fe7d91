/*
 * Keeps an edit-listing form as one immutable state in a StateFlow, fills it from a Dacha, changes
 * it through small setter methods and sends it back through DachaRepository on save. load must run
 * first, because it sets dachaId, which the photo calls and save read from the current state.
 * Every change replaces the whole state with a new value, so collectors see each edit. Server
 * calls run in viewModelScope and write their results into whatever state exists when they finish.
 * LocalStore supplies the account user id that each server call needs.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.AMENITY_OPTIONS
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.EditDachaRequest
import com.quadania.app.data.model.EditDachaResponse
import com.quadania.app.data.model.HouseRules
import com.quadania.app.data.model.RULE_OPTIONS
import com.quadania.app.data.model.RuleState
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.ImageCodec

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EditListingViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DachaRepository()

    /**
     * The only writable copy of the form; the UI reads it through the read-only state below.
     */
    private val _state = MutableStateFlow(EditListingUiState())
    val state: StateFlow<EditListingUiState> = _state.asStateFlow()

    /**
     * Starts from a fresh state for dachaId, so values left from a previously edited listing are
     * dropped before anything else runs.
     */
    fun load(dachaId: Int, store: LocalStore, cached: Dacha? = null) {
        // Populate from the already-fetched cache so the screen opens
        // with real data before the owner's list arrives.
        _state.value = EditListingUiState(dachaId = dachaId, loading = true)
        // The cache is used only when it belongs to this id. applyDacha clears loading, so the
        // form shows the cached data immediately.
        if (cached != null && cached.id == dachaId) applyDacha(cached)

        viewModelScope.launch {
            val userId = store.getAccountUserId()
            // Without a user id the owner's list cannot be fetched. notFound is set only when no
            // cache was applied, so a cached form stays editable.
            if (userId == null) {
                _state.value = _state.value.copy(
                    loading = false,
                    notFound = cached == null,
                )
                return@launch
            }
            // The listing is looked up only in the owner's own list. A match goes through
            // applyDacha, which replaces the form fields, so anything typed before the list
            // arrives is overwritten.
            val mine = repository.userDachalar(userId)
            val d = mine.firstOrNull { it.id == dachaId }
            if (d != null) applyDacha(d)
            else if (cached == null) {
                // Not in the owner's own list and no cache: stop loading and show the error.
                _state.value = _state.value.copy(loading = false, notFound = true)
            } else {
                // Keep the cached values; stop the spinner.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    /** Map a Dacha (cache or list entry) into the edit form state. */
    private fun applyDacha(d: Dacha) {
        // Splits an amenity such as "Wifi (fast)" into label "Wifi" and detail "fast". The first
        // group is greedy, so "A (b) (c)" gives label "A (b)" and detail "c".
        val labelRegex = Regex("^(.*) \\((.*)\\)$")
        val selected = linkedMapOf<String, String>()
        val legacy = mutableListOf<String>()
        d.ams.forEach { item ->
            val m = labelRegex.matchEntire(item)
            val label = m?.groupValues?.get(1) ?: item
            val detail = m?.groupValues?.get(2) ?: ""
            // Only labels found in AMENITY_OPTIONS become selectable entries. Any other string is
            // kept whole in legacy, so save sends it back unchanged.
            val option = AMENITY_OPTIONS.find { it.label == label }
            if (option != null) selected[option.label] = detail else legacy += item
        }
        // priceDay is preferred over price, and "0" is used when both are null. A null or zero
        // discount leaves the percent and both dates blank. guestTypes "family, ,couples" becomes
        // the set {family, couples}.
        _state.value = _state.value.copy(
            loading = false,
            notFound = false,
            name = d.name,
            region = d.location,
            price = (d.priceDay ?: d.price ?: 0).toString(),
            discountPercent = d.discountPercent?.takeIf { it > 0 }?.toString() ?: "",
            discountFrom = if ((d.discountPercent ?: 0) > 0) d.discountFrom.orEmpty() else "",
            discountTo = if ((d.discountPercent ?: 0) > 0) d.discountTo.orEmpty() else "",
            capacity = d.capacity.toString(),
            rooms = d.rooms?.toString() ?: "",
            phone = d.phone ?: "",
            description = d.description ?: "",
            existingPhotos = d.photos,
            house = HouseRules(
                checkIn = d.checkinTime ?: "",
                checkOut = d.checkoutTime ?: "",
                quietFrom = d.quietFrom ?: "",
                quietTo = d.quietTo ?: "",
                marriage = (d.marriageCert ?: 0) == 1,
                guestTypes = (d.guestTypes ?: "")
                    .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            ),
            ruleStates = RULE_OPTIONS.associateWith { rule ->
                when {
                    // ALLOWED is checked first, so a rule listed as both allowed and banned shows
                    // as ALLOWED. Rules outside RULE_OPTIONS are not carried into the form.
                    rule in d.rulesAllowed -> RuleState.ALLOWED
                    rule in d.rulesBanned -> RuleState.BANNED
                    else -> RuleState.UNSET
                }
            },
            selectedAmenities = selected,
            legacyAmenities = legacy,
            address = d.address ?: "",
            lat = d.lat,
            lng = d.lng,
        )
    }

    /**
     * Selecting starts the amenity with an empty detail, and deselecting discards any detail it
     * had.
     */
    fun toggleAmenity(label: String) {
        val cur = _state.value.selectedAmenities
        _state.value = _state.value.copy(
            selectedAmenities = if (cur.containsKey(label)) cur - label else cur + (label to "")
        )
    }

    fun setAmenityDetail(label: String, detail: String) {
        val cur = _state.value.selectedAmenities
        // Detail text is ignored for an amenity that is not selected, so it cannot add one by
        // itself.
        if (!cur.containsKey(label)) return
        _state.value = _state.value.copy(selectedAmenities = cur + (label to detail))
    }

    fun setPickedLocation(lat: Double, lng: Double) {
        _state.value = _state.value.copy(lat = lat, lng = lng)
    }

    /**
     * General hook for plain form fields; the transform receives the latest state and its result
     * replaces it whole.
     */
    fun update(transform: (EditListingUiState) -> EditListingUiState) {
        _state.value = transform(_state.value)
    }

    fun setHouse(h: HouseRules) { _state.value = _state.value.copy(house = h) }

    fun setRuleState(rule: String, ruleState: RuleState) {
        // Adds or overwrites the entry for this one rule and leaves the other rules as they are.
        _state.value = _state.value.copy(ruleStates = _state.value.ruleStates + (rule to ruleState))
    }

    fun addPhotos(uris: List<Uri>) {
        val current = _state.value
        // Duplicates are removed and only the first 8 are kept. For example, 6 queued plus 4
        // picked keeps 8 and drops the last two picked. The cap counts only new photos, not
        // existingPhotos.
        _state.value = current.copy(newPhotos = (current.newPhotos + uris).distinct().take(8))
    }

    /** Remove an existing photo (server call), then reflect it in the state. */
    fun deleteExistingPhoto(fileId: String, store: LocalStore) {
        // Returns without setting an error when no account is found.
        val userId = store.getAccountUserId() ?: return
        val id = _state.value.dachaId
        viewModelScope.launch {
            // On success the list returned by the server replaces existingPhotos. A null result
            // leaves the list unchanged and sets an error.
            val updated = repository.deletePhoto(id, userId, fileId)
            _state.value = if (updated != null) {
                _state.value.copy(existingPhotos = updated, error = null)
            } else {
                _state.value.copy(error = "Rasmni o'chirib bo'lmadi")
            }
        }
    }

    /**
     * Make [fileId] the main photo (position 0) and persist the new order;
     * the previous order is restored if the server rejects it.
     */
    fun makeMainPhoto(fileId: String, store: LocalStore) {
        val userId = store.getAccountUserId() ?: return
        val id = _state.value.dachaId
        val current = _state.value.existingPhotos
        // The photo is already first, so no request is sent.
        if (current.firstOrNull() == fileId) return
        // For [a, b, c] with fileId c, this gives [c, a, b].
        val reordered = listOf(fileId) + current.filter { it != fileId }
        // Optimistic UI, then confirm with the server.
        _state.value = _state.value.copy(existingPhotos = reordered)
        viewModelScope.launch {
            val ids = repository.reorderPhotos(id, userId, reordered)
            _state.value = if (ids != null) {
                // The server's returned id list is taken as the final order.
                _state.value.copy(existingPhotos = ids)
            } else {
                // Revert on failure.
                _state.value.copy(existingPhotos = current, error = "Tartibni saqlab bo'lmadi")
            }
        }
    }

    fun removeNewPhoto(uri: Uri) {
        // Affects only photos not yet uploaded; server photos are removed through
        // deleteExistingPhoto.
        _state.value = _state.value.copy(newPhotos = _state.value.newPhotos.filterNot { it == uri })
    }

    /** Validate the form and send the edit; new photos are encoded into the request. */
    fun save(store: LocalStore) {
        val s = _state.value
        // The checks run in order and stop at the first failure. Each failure sets only error and
        // never starts saving.
        if (!s.isValid) {
            _state.value = s.copy(error = "Majburiy maydonlarni to'ldiring: nomi, narx, sig'im, telefon")
            return
        }
        // A blank or non-numeric percent counts as 0, meaning no discount. The range also accepts
        // 0.
        val pct = s.discountPercent.toIntOrNull() ?: 0
        if (pct !in 0..90) {
            _state.value = s.copy(error = "Chegirma 1 dan 90 foizgacha bo'lishi kerak")
            return
        }
        // Dates are compared as strings, so this is a chronological check only when both use the
        // same zero-padded format, such as yyyy-MM-dd. The check is skipped if either date is
        // blank.
        if (pct > 0 && s.discountFrom.isNotBlank() && s.discountTo.isNotBlank() && s.discountTo < s.discountFrom) {
            _state.value = s.copy(error = "Chegirma tugash sanasi boshlanish sanasidan oldin bo'lishi mumkin emas")
            return
        }
        val userId = store.getAccountUserId()
        if (userId == null) {
            _state.value = s.copy(error = "Hisobingiz aniqlanmadi. Qaytadan kiring.")
            return
        }
        viewModelScope.launch {
            // The state is rebuilt from the snapshot taken when save() was called, and saving is
            // set from it.
            _state.value = s.copy(saving = true, error = null)
            // Photos that fail to encode are skipped silently, so the request may carry fewer
            // photos than were picked.
            val photosBase64 = s.newPhotos.mapNotNull { encodePhoto(it) }
            // Amenities are rebuilt in the same "label (detail)" form that applyDacha parses, with
            // legacy strings appended. Empty lists and blank optional texts become null, and
            // numbers that fail to parse are sent as null.
            val body = EditDachaRequest(
                ownerUserId = userId,
                name = s.name,
                location = s.region,
                address = s.address.takeIf { it.isNotBlank() },
                phone = s.phone,
                description = s.description.takeIf { it.isNotBlank() },
                amenities = s.selectedAmenities
                    .map { (label, detail) -> if (detail.isNotBlank()) "$label ($detail)" else label }
                    .plus(s.legacyAmenities)
                    .joinToString(",").takeIf { it.isNotBlank() },
                priceDay = s.price.toLongOrNull(),
                capacity = s.capacity.toIntOrNull(),
                rooms = s.rooms.toIntOrNull(),
                newPhotos = photosBase64.takeIf { it.isNotEmpty() },
                rulesAllowed = s.ruleStates.filter { it.value == RuleState.ALLOWED }.keys
                    .joinToString(",").takeIf { it.isNotBlank() },
                rulesBanned = s.ruleStates.filter { it.value == RuleState.BANNED }.keys
                    .joinToString(",").takeIf { it.isNotBlank() },
                checkinTime = s.house.checkIn,
                checkoutTime = s.house.checkOut,
                quietFrom = s.house.quietFrom,
                quietTo = s.house.quietTo,
                marriageCert = if (s.house.marriage) 1 else 0,
                guestTypes = s.house.guestTypes.joinToString(","),
                lat = s.lat,
                lng = s.lng,
                discountPercent = pct,
                discountFrom = if (pct > 0) s.discountFrom else "",
                discountTo = if (pct > 0) s.discountTo else "",
            )
            // Any thrown error becomes a failed response, so saving is still cleared below.
            val response = try {
                // Uses the dachaId from the snapshot taken when save was called.
                repository.editDacha(s.dachaId, body)
            } catch (e: Throwable) {
                EditDachaResponse(ok = false, error = e.message ?: "Tarmoq xatosi")
            }
            _state.value = if (response.ok) {
                // The queued photos were sent with this request, so the list is cleared.
                // existingPhotos is not refreshed here.
                _state.value.copy(saving = false, saved = true, newPhotos = emptyList())
            } else {
                // The repository's error text is preferred, with a generic message as the
                // fallback.
                _state.value.copy(saving = false, error = response.error ?: "Saqlab bo'lmadi")
            }
        }
    }

    /**
     * Reads through the application's content resolver with a limit of 8 × 1024 × 1024 = 8,388,608
     * bytes. A null result makes save skip the photo.
     */
    private fun encodePhoto(uri: Uri): String? {
        val resolver = getApplication<Application>().contentResolver
        return ImageCodec.readAndCompressToBase64(resolver, uri, maxBytes = 8 * 1024 * 1024)
    }
}
