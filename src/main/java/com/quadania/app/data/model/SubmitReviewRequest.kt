/*
 * Review body sent as JSON by Gson; multi-word fields get snake_case keys, and only userId is
 * optional.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class SubmitReviewRequest(
    @SerializedName("dacha_id") val dachaId: Int,
    @SerializedName("author_name") val authorName: String,
    @SerializedName("guest_phone") val guestPhone: String,
    val text: String,
    val stars: Int,
    @SerializedName("user_id") val userId: Long? = null
)
