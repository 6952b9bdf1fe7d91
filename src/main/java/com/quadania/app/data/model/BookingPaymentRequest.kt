/*
 * Gson payload for a booking payment request, sent with snake_case keys.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only payFull has no default, so every caller must set it.
 */
data class BookingPaymentRequest(
    @SerializedName("guest_name") val guestName: String? = null,
    @SerializedName("pay_full") val payFull: Boolean,
    @SerializedName("photo_base64") val photoBase64: String? = null,
)
