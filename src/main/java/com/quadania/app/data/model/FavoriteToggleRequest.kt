/*
 * Request body that sets whether a user's dacha is a favorite, sent with snake_case JSON keys.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class FavoriteToggleRequest(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("dacha_id") val dachaId: Int,
    val favorite: Boolean
)
