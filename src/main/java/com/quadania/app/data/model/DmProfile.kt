package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/** Профиль собеседника: карточка, дачи и рейтинг. */
data class DmProfile(
    val name: String = "",
    val online: Boolean = false,
    @SerializedName("last_seen") val lastSeen: Long? = null,
    val dachas: List<DmProfileDacha> = emptyList(),
    val trips: Int = 0,
    val reviews: Int = 0,
    val rating: Double = 0.0,
    @SerializedName("rating_count") val ratingCount: Int = 0,
    /** Моя оценка (0 = не оценивал). */
    @SerializedName("my_rating") val myRating: Int = 0,
    /** Телефон; может отсутствовать. */
    val phone: String? = null,
    /** Ник; может отсутствовать. */
    val nick: String? = null,
)
