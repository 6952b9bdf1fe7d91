/*
 * Backs a blocked-account screen. recheck fetches an account sync from the repository and writes
 * it into the local store. If the account is no longer blocked, it calls the caller's callback;
 * otherwise it marks the state as still blocked. The screen observes state, and logout passes
 * straight to the store.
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

class AccountBlockedViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DachaRepository()
    private val store = LocalStore.get(application)

    private val _state = MutableStateFlow(AccountBlockedUiState())
    val state: StateFlow<AccountBlockedUiState> = _state.asStateFlow()

    fun recheck(onUnblocked: () -> Unit) {
        // With no stored user id there is nothing to check, so the callback runs at once and no
        // coroutine starts.
        val userId = store.getAccountUserId() ?: return onUnblocked()
        viewModelScope.launch {
            // Clears stillBlocked so a previous result isn't shown while this check runs.
            _state.value = _state.value.copy(checking = true, stillBlocked = false)
            val sync = repository.syncAccount(userId)
            // A null sync and a sync that still reports blocked both fall through to stillBlocked
            // = true.
            if (sync != null) {
                // The sync is stored even when the account stays blocked, so local role, bookings
                // and balance match the latest response.
                store.applyAccountSync(sync.role, sync.favoriteIds, sync.bookings, sync.dachalar, sync.blocked, sync.balance, sync.telegramLinked)
                if (!sync.blocked) {
                    // checking is cleared before the callback runs, so the state is idle if the
                    // screen remains.
                    _state.value = _state.value.copy(checking = false)
                    onUnblocked()
                    return@launch
                }
            }
            _state.value = _state.value.copy(checking = false, stillBlocked = true)
        }
    }

    fun logout() {
        store.logout()
    }
}
