/*
 * Holds the booking request body; guestName and guestPhone go out as guest_name and guest_phone,
 * and tid alone is optional.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class BookDachaRequest(
    val tid: Long? = null,
    @SerializedName("guest_name") val guestName: String,
    @SerializedName("guest_phone") val guestPhone: String,
    val checkin: String,
    val checkout: String,
    val guests: Int
)
