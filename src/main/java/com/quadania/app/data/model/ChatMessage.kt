package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/** Сообщение чата в приложении */
data class ChatMessage(
    val id: Int = 0,
    @SerializedName("from_tid") val fromTid: Long = 0L,
    @SerializedName("to_tid") val toTid: Long = 0L,
    @SerializedName("from_name") val fromName: String? = null,
    val text: String? = null,
    @SerializedName("photo_file_id") val photoFileId: String? = null,
    @SerializedName("voice_file_id") val voiceFileId: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("read_at") val readAt: String? = null
)
