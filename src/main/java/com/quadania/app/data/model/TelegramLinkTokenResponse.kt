/*
 * Carries a reply with an ok flag and an optional token string.
 */
package com.quadania.app.data.model

data class TelegramLinkTokenResponse(
    val ok: Boolean = false,
    val token: String? = null
)
