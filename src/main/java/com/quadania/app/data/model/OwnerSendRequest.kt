/*
 * Gson model of an outgoing message whose kind defaults to "text".
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Fields other than kind are nullable, so only those a message needs are set; photo, voice and
 * video travel as Base64 strings.
 */
data class OwnerSendRequest(
    val kind: String = "text",
    val text: String? = null,
    val meta: ReferralMeta? = null,
    @SerializedName("dacha_id") val dachaId: Int? = null,
    // фото:
    @SerializedName("photo_base64") val photoBase64: String? = null,
    @SerializedName("reply_to") val replyTo: Int? = null,
    // голос:
    @SerializedName("voice_base64") val voiceBase64: String? = null,
    @SerializedName("voice_dur") val voiceDur: Int? = null,
    // видео:
    @SerializedName("video_base64") val videoBase64: String? = null,
    @SerializedName("video_dur") val videoDur: Int? = null,
)
