/*
 * Pairs the tid value with a Firebase Cloud Messaging token, serialized under the keys tid and
 * fcm_token.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class FcmTokenRequest(
    val tid: Long,
    @SerializedName("fcm_token") val fcmToken: String
)
