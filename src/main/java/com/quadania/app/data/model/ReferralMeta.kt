/*
 * Referral trip details with snake_case date keys; guests defaults to one, the other fields
 * default to empty strings.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class ReferralMeta(
    @SerializedName("date_from") val dateFrom: String = "",
    @SerializedName("date_to") val dateTo: String = "",
    val guests: Int = 1,
    val budget: String = "",
    val location: String = "",
    val note: String = "",
)
