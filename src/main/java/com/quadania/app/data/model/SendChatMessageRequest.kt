package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

// === Chat ===

data class SendChatMessageRequest(
    @SerializedName("dacha_id") val dachaId: Int,
    @SerializedName("from_tid") val fromTid: Long,
    @SerializedName("to_tid")   val toTid: Long? = null,
    @SerializedName("from_name") val fromName: String? = null,
    val text: String = "",
    @SerializedName("photo_base64") val photoBase64: String? = null,
    @SerializedName("voice_base64") val voiceBase64: String? = null,
)
