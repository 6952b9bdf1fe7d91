/*
 * Holds the owner verification form in a StateFlow seeded from LocalStore, and cleans the name and
 * phone on every edit. On submit it checks the name, then the phone length, then that the phone
 * matches the account's login number, stopping at the first failure with an error message. On
 * success it saves the name and verification to LocalStore, marks the state verified and, for the
 * owner intent, reports the owner to the server in the background.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** O'zbekistondagi mobil raqam: +998 dan keyingi bosh 9 ta raqam. */
private const val PHONE_DIGIT_LENGTH = 9

/** Saqlangan raqamdan (turli formatlarda) oxirgi 9 ta raqamni ajratib oladi. */
internal fun extractLocalDigits(stored: String?): String {
    if (stored == null) return ""
    val digits = stored.filter { it.isDigit() }
    // Keeps the last 9 digits: "+998 90 123 45 67" gives "901234567", and shorter input is
    // returned whole.
    return digits.takeLast(PHONE_DIGIT_LENGTH)
}

class OwnerVerificationViewModel(application: Application) : AndroidViewModel(application) {
    private val store = LocalStore.get(application)
    private val repository = DachaRepository()

    private val _state = MutableStateFlow(
        OwnerVerificationUiState(
            name = store.userName ?: "",
            phone = extractLocalDigits(store.ownerPhone ?: store.verifiedPhone),
            intent = "owner",
            verified = store.isOwnerVerified,
        )
    )
    val state: StateFlow<OwnerVerificationUiState> = _state.asStateFlow()

    fun setName(raw: String) {
        // Digits and symbols are dropped, but apostrophes and hyphens are kept; clearing the error
        // removes any stale message.
        val cleaned = raw.filter { it.isLetter() || it.isWhitespace() || it == '\'' || it == '-' }
        _state.value = _state.value.copy(name = cleaned, error = null)
    }

    fun setPhone(raw: String) {
        // Pasting "+998 90 123" gives "99890123": the prefix is not stripped, only non-digits
        // removed and the result capped at 9.
        val digits = raw.filter { it.isDigit() }.take(PHONE_DIGIT_LENGTH)
        _state.value = _state.value.copy(phone = digits, error = null)
    }

    fun submit() {
        val s = _state.value
        if (!s.isNameValid) {
            _state.value = s.copy(error = "Ism-familiyangizni kiriting")
            return
        }
        if (!s.isPhoneValid) {
            _state.value = s.copy(error = "9 xonali telefon raqamini to'liq kiriting")
            return
        }
        // The number must be the one this account proved with its SMS code at login.
        if (extractLocalDigits(store.getAccountPhone()) != s.phone) {
            _state.value = s.copy(error = "Avval shu raqam bilan kiring")
            return
        }
        store.userName = s.name.trim()
        if (s.isOwnerIntent) store.startOwnerVerification(s.fullPhone) else store.startGuestVerification(s.fullPhone)
        // Start and confirm run back to back, so the verification is stored locally before any
        // server call.
        if (s.isOwnerIntent) store.confirmOwnerVerified() else store.confirmGuestVerified()
        _state.value = s.copy(error = null, verified = true)
        if (s.isOwnerIntent) {
            // The owner phone is read back from the store rather than taken from s.fullPhone; the
            // server call is skipped if it is null or blank.
            val phone = store.ownerPhone
            if (!phone.isNullOrBlank()) {
                // Egasini serverda fonda tasdiqlash
                viewModelScope.launch {
                    // The result is not read, and the state is already marked verified.
                    repository.verifyOwner(phone, store.userName.orEmpty())
                }
            }
        }
    }
}
