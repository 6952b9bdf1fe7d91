/*
 * Link status, plus the progress and outcome of the latest recheck.
 */
package com.quadania.app.ui.viewmodel

data class TelegramLinkUiState(
    val linked: Boolean = false,
    val checking: Boolean = false,
    val justCheckedStillUnlinked: Boolean = false,
)
