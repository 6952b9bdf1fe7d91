/*
 * Gson-mapped payout card state: whether a card exists, plus its masked text.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class PayoutCardResponse(
    @SerializedName("has_card") val hasCard: Boolean = false,
    val masked: String = "",
)
