/*
 * Holds a server reply: an ok flag, an optional error, and telegram_delivered read into
 * telegramDelivered, which defaults to true.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class GenericResponse(
    val ok: Boolean = false,
    val error: String? = null,
    @SerializedName("telegram_delivered") val telegramDelivered: Boolean = true,
)
