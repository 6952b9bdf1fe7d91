/*
 * Immutable form state for owner verification; validity checks and the full number are recomputed
 * from the raw fields on every read.
 */
package com.quadania.app.ui.viewmodel

data class OwnerVerificationUiState(
    val name: String = "",
    val phone: String = "",
    val intent: String? = null,
    val error: String? = null,
    val verified: Boolean = false,
) {
    val isNameValid: Boolean get() = name.trim().length >= 2
    /**
     * This counts characters, not digits; setPhone keeps the value digits-only.
     */
    val isPhoneValid: Boolean get() = phone.length == 9
    val fullPhone: String get() = "+998$phone"
    val isOwnerIntent: Boolean get() = intent == "owner"
}
