package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/** Статус брони и её оплаты */
data class BookingStatusResponse(
    val id: Int? = null,
    val status: String? = null,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    @SerializedName("paid_amount") val paidAmount: Long? = null,
    @SerializedName("payment_note") val paymentNote: String? = null,
    val total: Long? = null,
    val error: String? = null
)
