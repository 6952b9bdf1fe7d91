/*
 * Holds the authentication result that Gson maps from JSON, reading user_id into userId.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent keys leave ok and blocked false.
 */
data class AuthAccount(
    val ok: Boolean = false,
    @SerializedName("user_id") val userId: Long? = null,
    val token: String? = null,
    val role: String? = null,
    val ism: String? = null,
    val phone: String? = null,
    val blocked: Boolean = false,
    val error: String? = null
)
