/*
 * Request body for sending a direct message; Gson maps the multi-word fields to snake_case keys,
 * and every content field defaults to null.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class DmSendRequest(
    val tid: Long,
    @SerializedName("dacha_id") val dachaId: Int,
    @SerializedName("to_tid") val toTid: Long,
    val text: String? = null,
    @SerializedName("photo_base64") val photoBase64: String? = null,
    @SerializedName("reply_to") val replyTo: Int? = null,
    @SerializedName("voice_base64") val voiceBase64: String? = null,
    @SerializedName("voice_dur") val voiceDur: Int? = null,
    @SerializedName("video_base64") val videoBase64: String? = null,
    @SerializedName("video_dur") val videoDur: Int? = null
)
