package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

// --- Chat ---
data class ChatThread(
    @SerializedName("dacha_id") val dachaId: Int = 0,
    @SerializedName("dacha_name") val dachaName: String = "Dacha",
    @SerializedName("other_tid") val otherTid: Long = 0L,
    @SerializedName("other_name") val otherName: String = "Foydalanuvchi",
    @SerializedName("last_text") val lastText: String? = null,
    @SerializedName("last_from_me") val lastFromMe: Boolean = false,
    @SerializedName("last_has_photo") val lastHasPhoto: Boolean = false,
    @SerializedName("last_has_voice") val lastHasVoice: Boolean = false,
    @SerializedName("last_has_video") val lastHasVideo: Boolean = false,
    @SerializedName("last_at") val lastAt: String? = null,
    @SerializedName("in_count") val inCount: Int = 0,
    val unread: Int = 0,
    val empty: Boolean = false,
    /** True when the current user owns this dacha. */
    @SerializedName("owner_dacha") val ownerDacha: Boolean = false,
)
