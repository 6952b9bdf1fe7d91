/*
 * Describes one booking inside a sync reply; SerializedName maps the snake_case JSON keys onto the
 * camelCase properties.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor that Gson can use;
 * a missing key then keeps its default, e.g. nights 1, guests 1 and total 0, while paidAmount
 * stays null, so an absent amount stays distinct from a paid amount of 0.
 */
data class SyncBooking(
    val id: Int = 0,
    @SerializedName("dacha_id") val dachaId: Int = 0,
    @SerializedName("dacha_name") val dachaName: String? = null,
    val checkin: String? = null,
    val checkout: String? = null,
    val nights: Int = 1,
    val guests: Int = 1,
    val total: Long = 0,
    val status: String? = null,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    @SerializedName("paid_amount") val paidAmount: Long? = null,
    @SerializedName("payment_note") val paymentNote: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
