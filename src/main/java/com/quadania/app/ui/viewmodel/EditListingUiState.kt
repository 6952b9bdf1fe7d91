/*
 * Holds the edit-listing form as one immutable snapshot, with text inputs kept as raw strings so
 * partial typing survives. Stored photo URLs and newly picked Uris stay in separate lists, and
 * every entry of RULE_OPTIONS starts as UNSET. The loading, saving, saved, error and notFound
 * flags track the screen's progress.
 */
package com.quadania.app.ui.viewmodel

import android.net.Uri
import com.quadania.app.data.model.HouseRules
import com.quadania.app.data.model.RULE_OPTIONS
import com.quadania.app.data.model.RuleState

/**
 * Form state for the listing edit screen. Keeps the already stored photo URLs
 * separate from the newly picked photos.
 */
data class EditListingUiState(
    val dachaId: Int = 0,
    val loading: Boolean = true,

    val name: String = "",
    val region: String = "",
    val price: String = "",
    val capacity: String = "",
    val rooms: String = "",
    val phone: String = "",
    val description: String = "",

    val existingPhotos: List<String> = emptyList(),
    val newPhotos: List<Uri> = emptyList(),

    val ruleStates: Map<String, RuleState> = RULE_OPTIONS.associateWith { RuleState.UNSET },
    val house: HouseRules = HouseRules(),
    val selectedAmenities: Map<String, String> = emptyMap(),
    val legacyAmenities: List<String> = emptyList(),

    val address: String = "",
    val lat: Double? = null,
    val lng: Double? = null,

    val discountPercent: String = "",
    val discountFrom: String = "",
    val discountTo: String = "",

    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
    val notFound: Boolean = false
) {
    // Recomputed on each read from the raw strings: price must parse as a Long and capacity as an
    // Int, so "12.5" or "" fails. Name and phone only need non-blank text, and rooms, region and
    // the discount fields are not checked.
    val isValid: Boolean
        get() = name.isNotBlank() && price.toLongOrNull() != null &&
            capacity.toIntOrNull() != null && phone.isNotBlank()
}
