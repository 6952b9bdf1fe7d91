/*
 * Holds one busy booking read from JSON; the raw check-in and check-out strings stay private and
 * are exposed only after passing through DateUtils.normalizeToIso.
 */
package com.quadania.app.data.model

import com.quadania.app.util.DateUtils
import com.google.gson.annotations.SerializedName

/** Занятая бронь; даты заезда и выезда отдаются в формате ISO */
data class BusyBooking(
    @SerializedName("checkin") private val checkinRaw: String = "",
    @SerializedName("checkout") private val checkoutRaw: String = "",
    @SerializedName("guest_name") val guestName: String? = null
) {
    /**
     * Computed on every read rather than stored, so each access calls DateUtils again.
     */
    val checkin: String get() = DateUtils.normalizeToIso(checkinRaw)
    val checkout: String get() = DateUtils.normalizeToIso(checkoutRaw)
}
