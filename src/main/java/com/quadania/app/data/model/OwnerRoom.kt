/*
 * Gson model of one room row with counters and a last-message preview.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The last_* fields are nullable and stay null when the JSON omits them.
 */
data class OwnerRoom(
    val key: String = "",
    val title: String = "",
    val mine: Boolean = false,
    val members: Int = 0,
    val unread: Int = 0,
    @SerializedName("last_preview") val lastPreview: String? = null,
    @SerializedName("last_nick") val lastNick: String? = null,
    @SerializedName("last_at") val lastAt: String? = null,
)
