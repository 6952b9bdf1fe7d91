package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/** Результат оценки: общий рейтинг и моя оценка. */
data class DmRateResult(
    val rating: Double = 0.0,
    @SerializedName("rating_count") val ratingCount: Int = 0,
    @SerializedName("my_rating") val myRating: Int = 0,
)
