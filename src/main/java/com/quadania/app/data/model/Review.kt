package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/** Отзыв о даче. */
data class Review(
    val id: Int = 0,
    @SerializedName("dacha_id") val dachaId: Int = 0,
    @SerializedName("author_name") val authorName: String = "Mehmon",
    @SerializedName("user_id") val userId: Long? = null,
    val stars: Int = 0,
    val text: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("author_phone_masked") val authorPhoneMasked: String? = null,
)
