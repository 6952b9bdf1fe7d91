/*
 * Holds the add-listing form's fields as raw text, along with photos, map point, rule and amenity
 * choices and submission flags. Derived getters parse the numbers each time they are read, and
 * isValid gates submission.
 */
package com.quadania.app.ui.viewmodel

import android.net.Uri
import com.quadania.app.data.model.HouseRules
import com.quadania.app.data.model.REGIONS
import com.quadania.app.data.model.RULE_OPTIONS
import com.quadania.app.data.model.RuleState

/** Form state for adding a new listing. */
data class AddListingUiState(
    val name: String = "",
    val region: String = REGIONS.getOrElse(1) { "Chorvoq" },
    val price: String = "",
    val capacity: String = "",
    val rooms: String = "",
    val phone: String = "",
    val description: String = "",
    val photos: List<Uri> = emptyList(),
    val lat: Double? = null,
    val lng: Double? = null,
    val ruleStates: Map<String, RuleState> = RULE_OPTIONS.associateWith { RuleState.UNSET },
    val house: HouseRules = HouseRules(),
    val selectedAmenities: Map<String, String> = emptyMap(),
    val address: String = "",
    val submitting: Boolean = false,
    val submitted: Boolean = false,
    val error: String? = null,
) {
    // Missing or non-numeric price counts as 0 and never exceeds the limit. For example
    // "600000000" gives true, while "abc" gives false and is rejected by isValid through
    // toLongOrNull instead.
    val priceExceedsMax: Boolean get() = (price.toLongOrNull() ?: 0L) > MAX_LISTING_PRICE

    /** Mandatory fields are filled in and the price is within the limit. */
    val isValid: Boolean
        get() = name.isNotBlank() &&
            price.toLongOrNull() != null &&
            !priceExceedsMax &&
            capacity.toIntOrNull() != null &&
            phone.isNotBlank()
}
