/*
 * Booking row read through Gson. Snake-case JSON keys map to camelCase fields, and every field
 * except id is nullable.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class OwnerBooking(
    val id: Int = 0,
    @SerializedName("guest_name") val guestName: String? = null,
    @SerializedName("guest_phone") val guestPhone: String? = null,
    val checkin: String? = null,
    val checkout: String? = null,
    val guests: Int? = null,
    val total: Long? = null,
    val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
