/*
 * Recheck flags: one is running, or the last one didn't unblock.
 */
package com.quadania.app.ui.viewmodel

data class AccountBlockedUiState(
    val checking: Boolean = false,
    val stillBlocked: Boolean = false,
)
