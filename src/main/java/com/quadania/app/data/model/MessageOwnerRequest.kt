package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/** A message to the owner of a dacha. */
data class MessageOwnerRequest(
    @SerializedName("dacha_id") val dachaId: Int,
    val message: String,
)
