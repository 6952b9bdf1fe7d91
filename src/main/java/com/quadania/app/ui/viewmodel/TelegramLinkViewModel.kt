/*
 * Exposes the Telegram link state as a StateFlow that starts from the locally stored flag. A link
 * token is requested at construction and again on every recheck, and the bot deep link is built
 * from whichever token is present. recheck syncs the account and writes the server's answer back
 * to the local store.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.ErrorReporter

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Bot username for the deep link.
const val QUADANIA_TELEGRAM_USERNAME = "sample_rental_helper"

/**
 * Manages the Telegram account link: fetches a link token, builds the bot
 * deep-link URL, and rechecks the link status on request.
 */
class TelegramLinkViewModel(application: Application) : AndroidViewModel(application) {

    private val store = LocalStore.get(application)
    private val repository = DachaRepository()

    private val _state = MutableStateFlow(TelegramLinkUiState(linked = store.isTelegramLinked))
    val state: StateFlow<TelegramLinkUiState> = _state.asStateFlow()

    /**
     * The token is written inside a coroutine and read by getDeepLinkUrl outside it.
     */
    @Volatile
    private var linkToken: String? = null

    init {
        refreshToken()
    }

    private fun refreshToken() {
        viewModelScope.launch {
            linkToken = repository.telegramLinkToken()
        }
    }

    fun getDeepLinkUrl(): String {
        // If the token request has not finished or returned null, the digits of the stored phone
        // number are used instead; for example "+7 900 12" gives acct_790012.
        val token = linkToken ?: store.accountPhone.orEmpty().filter { it.isDigit() }
        return "https://t.me/$QUADANIA_TELEGRAM_USERNAME?start=acct_$token"
    }

    fun recheck() {
        val userId = store.accountUserId ?: return
        refreshToken()
        viewModelScope.launch {
            _state.value = _state.value.copy(checking = true, justCheckedStillUnlinked = false)
            val result = repository.syncAccount(userId)
            if (result == null) {
                ErrorReporter.report("TelegramRecheck", null, "syncAccount null, uid=$userId")
            }
            // When the sync fails, the stored flag is left unchanged, so the UI falls back to the
            // last known status.
            val nowLinked = result?.telegramLinked ?: store.isTelegramLinked
            if (result != null) store.isTelegramLinked = nowLinked
            _state.value = _state.value.copy(
                checking = false,
                linked = nowLinked,
                justCheckedStillUnlinked = !nowLinked,
            )
        }
    }
}
