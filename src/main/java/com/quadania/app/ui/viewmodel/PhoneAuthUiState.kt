/*
 * Immutable state of a phone sign-in screen, with derived getters that check the entered name,
 * phone and code.
 */
package com.quadania.app.ui.viewmodel

data class PhoneAuthUiState(
    val step: Int = 1,
    val name: String = "",
    val phone: String = "", // faqat 9 raqam (local)
    val code: String = "",
    val sending: Boolean = false,
    val verifying: Boolean = false,
    val error: String? = null,
    val displayCode: String? = null,
    val testMode: Boolean = false,
    val done: Boolean = false,
    val resendIn: Int = 0, // qayta yuborish hisoblagichi
    val blocked: Boolean = false,
    val needsTelegramLink: Boolean = false,
    val notRegistered: Boolean = false, // login: bu telefon ro'yxatdan o'tmagan
    val alreadyRegistered: Boolean = false, // register: bu telefon allaqachon mavjud
    val deliveredVia: String? = null,
) {
    /**
     * Prepends +998 to the local digits, so phone "901234567" gives "+998901234567".
     */
    val fullPhone: String get() = "+998$phone"
    /**
     * Whitespace is trimmed first, so "  ab " counts as two characters and fails.
     */
    val isNameValid: Boolean get() = name.trim().length >= 3
    /**
     * Only the length is compared, not whether the characters are digits.
     */
    val isPhoneValid: Boolean get() = phone.length == PHONE_DIGITS
    /**
     * Like the phone check, this compares only the exact length.
     */
    val isCodeValid: Boolean get() = code.length == AUTH_CODE_LENGTH
}
