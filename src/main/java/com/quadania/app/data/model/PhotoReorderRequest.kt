/*
 * Request body sending the owner's user id and photo entries in order.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class PhotoReorderRequest(
    @SerializedName("owner_user_id") val ownerUserId: Long,
    val order: List<String>,
)
