package com.quadania.app.data.model

/**
 * Carries a nickname for a tid; neither field has a default value.
 */
data class SetNicknameRequest(val tid: Long, val nickname: String)
