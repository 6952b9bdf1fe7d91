/*
 * Pairs an owner_user_id with a list of DayPriceEdit entries, the price edits sent in one request.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class SetDayPricesRequest(
    @SerializedName("owner_user_id") val ownerUserId: Long,
    val prices: List<DayPriceEdit>,
)
