/*
 * Gson-parsed reply to a booking payment request.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Built without arguments, ok defaults to false while photoOk defaults to true.
 */
data class BookingPaymentResponse(
    val ok: Boolean = false,
    val amount: Long? = null,
    @SerializedName("photo_ok") val photoOk: Boolean = true,
    val error: String? = null,
)
