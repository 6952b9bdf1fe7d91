/*
 * Runs a three-step phone sign-in: step 1 takes a name and phone, step 2 takes the sent code, and
 * step 3 marks success. The setters clean raw input into the shared state flow, and each one
 * clears any error. requestCode asks the repository to send a code, moves to step 2 and starts the
 * resend countdown. verify checks the code, saves the account locally, then syncs the server
 * account state before it sets done, or blocked if the account is blocked.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The phone input is cut to this many digits, so "90 123 45 67" keeps "901234567".
 */
const val PHONE_DIGITS = 9

const val AUTH_CODE_LENGTH = 6

class PhoneAuthViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DachaRepository()
    private val store = LocalStore.get(application)

    /** Ro'yxatdan o'tish rejimi: too'g'ridan-too'g'ri register ekranidan kelgan. */
    private var registerIntent = AuthIntent.register.also { AuthIntent.register = false }

    /**
     * The only writable state. Every step reads the latest value and writes back a copy, so fields
     * set elsewhere are kept.
     */
    private val _state = MutableStateFlow(PhoneAuthUiState())
    val state: StateFlow<PhoneAuthUiState> = _state.asStateFlow()

    /** Ism: faqat harflar, bo'shliq, apostrof va chiziqcha; 60 belgigacha. */
    fun setName(value: String) {
        // Digits and other symbols are dropped before the 60-character cut, so "O'Neil 3rd"
        // becomes "O'Neil rd".
        val clean = value.filter { it.isLetter() || it.isWhitespace() || it == '\'' || it == '-' }
        _state.value = _state.value.copy(name = clean.take(60), error = null)
    }

    fun setPhone(value: String) {
        // Faqat raqamlar, PHONE_DIGITS xonagacha.
        val digits = value.filter { it.isDigit() }.take(PHONE_DIGITS)
        _state.value = _state.value.copy(phone = digits, error = null)
    }

    fun setCode(value: String) {
        // Pasted text such as "12-34-56" becomes "123456". Anything past the code length is
        // dropped.
        val digits = value.filter { it.isDigit() }.take(AUTH_CODE_LENGTH)
        _state.value = _state.value.copy(code = digits, error = null)
    }

    fun backToPhone() {
        // Clears the entered code so it is not reused against a newly requested one.
        _state.value = _state.value.copy(step = 1, code = "", error = null)
    }

    /** Ro'yxatdan o'tish: kodni register bayrog'i bilan so'raydi. */
    fun registerAndRequest() {
        // Clears the one-shot flag, so later requests no longer ask for register mode.
        registerIntent = false
        requestCode(register = true)
    }

    /** Ro'yxatdan o'tish o'rniga oddiy kirish kodini so'raydi. */
    fun loginInstead() {
        // Clears the already-registered prompt before requesting a plain login code.
        registerIntent = false
        _state.value = _state.value.copy(alreadyRegistered = false)
        requestCode(register = false)
    }

    /**
     * Shows an error and makes no network call when the phone is invalid. The network work runs in
     * viewModelScope, so it stops when the view model is cleared.
     */
    fun requestCode(register: Boolean = false) {
        val current = _state.value
        if (!current.isPhoneValid) {
            _state.value = current.copy(error = "Telefon raqamini to'liq kiriting (9 xona)")
            return
        }
        viewModelScope.launch {
            _state.value = current.copy(
                sending = true, error = null,
                notRegistered = false, alreadyRegistered = false,
            )
            val resp = repository.requestPhoneCode(
                current.fullPhone,
                // Kod bosqichidan qayta so'ralganda ham true.
                register || current.step == 2,
                // Ro'yxatdan o'tish rejimi — faqat telefon bosqichida.
                registerIntent && current.step == 1,
            )
            // The repository's alreadyRegistered and notRegistered answers both return the user to
            // step 1 with a flag the screen can show. Only an answer with neither flag moves on to
            // step 2.
            when {
                resp.alreadyRegistered -> {
                    // Telefon allaqachon ro'yxatdan o'tgan.
                    _state.value = _state.value.copy(sending = false, step = 1, alreadyRegistered = true)
                }
                resp.notRegistered -> {
                    // Ro'yxatdan o'tish kerak.
                    _state.value = _state.value.copy(
                        sending = false, step = 1, notRegistered = true,
                    )
                }
                else -> {
                    _state.value = _state.value.copy(
                        sending = false, step = 2,
                        displayCode = resp.code, testMode = resp.testMode,
                        // Qayta yuborishgacha 60 soniya.
                        resendIn = 60,
                        deliveredVia = resp.deliveredVia,
                    )
                    // Starts the countdown only after resendIn is set to 60, so the loop has
                    // something to count down.
                    tickResend()
                }
            }
        }
    }

    private var resendJob: Job? = null

    private fun tickResend() {
        // A new code restarts the countdown, so only one loop lowers resendIn.
        resendJob?.cancel()
        // Counts down about once a second: 60 reaches 0 after about 60 seconds, and then the loop
        // ends.
        resendJob = viewModelScope.launch {
            while (_state.value.resendIn > 0) {
                delay(1000)
                // Never lets the value fall below 0, even if resendIn changed during the delay.
                _state.value = _state.value.copy(resendIn = (_state.value.resendIn - 1).coerceAtLeast(0))
            }
        }
    }

    /**
     * Rejects incomplete codes locally before any request is made.
     */
    fun verify() {
        val current = _state.value
        if (!current.isCodeValid) {
            _state.value = current.copy(error = "$AUTH_CODE_LENGTH xonali kodni kiriting")
            return
        }
        viewModelScope.launch {
            _state.value = current.copy(verifying = true, error = null)
            val account = repository.verifyPhoneCode(
                phone = current.fullPhone,
                code = current.code,
                // Ro'yxatdan o'tish formasining ismi (yangi akkaunt uchun).
                ism = current.name.trim().ifBlank { null },
            )
            // A blocked account sets the blocked flag instead of an error. Other failures show the
            // server's message, or a default one.
            if (!account.ok) {
                if (account.blocked) {
                    _state.value = _state.value.copy(
                        verifying = false, blocked = true,
                    )
                } else {
                    _state.value = _state.value.copy(verifying = false, error = account.error ?: "Kod noto'g'ri")
                }
                return@launch
            }
            // Uses the server's name first and falls back to the typed name, or null when that is
            // blank.
            val resolvedName = account.ism ?: current.name.trim().ifBlank { null }
            store.saveAccount(current.fullPhone, resolvedName, account.userId, account.token, account.role)
            // Registers the push token in its own coroutine, so a slow call does not delay the
            // sync below.
            account.userId?.let { uid ->
                store.fcmToken?.let { tok ->
                    viewModelScope.launch { repository.registerFcmToken(uid, tok) }
                }
            }
            // Akkaunt holatini sinxronlash; faqat mahalliy saralanganlar serverga yuboriladi.
            var showTelegramHint = false
            // Runs only with a user id and a non-null sync result. Otherwise the hint stays false
            // and the flow still finishes.
            account.userId?.let { uid ->
                repository.syncAccount(uid)?.let { sync ->
                    store.applyAccountSync(
                        sync.role, sync.favoriteIds, sync.bookings,
                        sync.dachalar, sync.blocked, sync.balance, sync.telegramLinked,
                    )
                    showTelegramHint = !sync.telegramLinked
                    // Sends the server only the favourites that exist on the device alone, one
                    // request per id.
                    store.localOnlyFavoriteIds(sync.favoriteIds).forEach { id ->
                        repository.toggleFavoriteRemote(uid, id, favorite = true)
                    }
                    // Checked after the account is saved and synced; the user stays off step 3 and
                    // done stays false.
                    if (sync.blocked) {
                        _state.value = _state.value.copy(verifying = false, blocked = true)
                        return@launch
                    }
                }
            }
            // Reached only when the account was not blocked during the sync.
            _state.value = _state.value.copy(
                step = 3, verifying = false, done = true,
                needsTelegramLink = showTelegramHint,
            )
        }
    }
}
