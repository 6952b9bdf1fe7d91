/*
 * Gson model tying a uid and nick to a dacha id and optional name.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so keys missing from the JSON keep these values.
 */
data class OwnerReply(
    val uid: Long = 0,
    val nick: String = "",
    @SerializedName("dacha_id") val dachaId: Int = 0,
    @SerializedName("dacha_name") val dachaName: String? = null,
)
