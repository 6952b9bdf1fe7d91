/*
 * Gson model bundling messages, my_dachas references and optional OwnerStats.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both lists default to empty when their keys are absent.
 */
data class OwnerRoomMessages(
    val messages: List<OwnerMessage> = emptyList(),
    @SerializedName("my_dachas") val myDachas: List<OwnerDachaRef> = emptyList(),
    val stats: OwnerStats? = null,
)
