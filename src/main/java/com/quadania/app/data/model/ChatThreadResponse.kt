package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so omitted keys give no messages and a null dachaName.
 */
data class ChatThreadResponse(
    val messages: List<ChatMessage> = emptyList(),
    @SerializedName("dacha_name") val dachaName: String? = null,
    /** True when the current user owns the thread's dacha. */
    @SerializedName("is_owner") val isOwner: Boolean = false,
)
