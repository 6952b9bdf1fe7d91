package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/** Дача в профиле собеседника. */
data class DmProfileDacha(
    val id: Int = 0,
    val name: String? = null,
    val location: String? = null,
    @SerializedName("price_day") val priceDay: Long = 0,
    val rooms: Int = 0,
    val capacity: Int = 0,
    val photo: String? = null,
)
