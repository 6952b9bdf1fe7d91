package com.quadania.app.data.model

/**
 * Every field has a default, so ok is false unless it is set true.
 */
data class SetNicknameResponse(
    val ok: Boolean = false,
    val nickname: String? = null,
    val error: String? = null,
)
