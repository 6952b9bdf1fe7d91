/*
 * Bundles one sync reply: the user's SyncBooking list, a Dacha list, the favourite ids and account
 * fields such as role, blocked, balance and the telegram_linked flag.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Lists default to empty and flags to false when their keys are absent, so callers can iterate
 * without null checks; balance and error stay null when missing.
 */
data class SyncResponse(
    val ok: Boolean = false,
    val bookings: List<SyncBooking> = emptyList(),
    val dachalar: List<Dacha> = emptyList(),
    @SerializedName("favorite_ids") val favoriteIds: List<Int> = emptyList(),
    val role: String? = null,
    val blocked: Boolean = false,
    val balance: Long? = null,
    @SerializedName("telegram_linked") val telegramLinked: Boolean = false,
    val error: String? = null
)
