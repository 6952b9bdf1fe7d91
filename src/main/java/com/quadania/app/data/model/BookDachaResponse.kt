/*
 * Holds the booking reply that Gson maps from JSON, reading booking_id into bookingId.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field but ok defaults to null, so absent keys stay null.
 */
data class BookDachaResponse(
    val ok: Boolean = false,
    @SerializedName("booking_id") val bookingId: Int? = null,
    val nights: Int? = null,
    val total: Long? = null,
    val checkin: String? = null,
    val checkout: String? = null,
    val error: String? = null
)
