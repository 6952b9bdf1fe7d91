/*
 * Holds the chat list screen state in one StateFlow, which every method updates by copying. load
 * reads the stored account id, fetches the threads and then refreshes the unread count.
 * setSearchQuery needs the myTid that load sets; until then it returns without searching. Each
 * search runs in a single cancellable job behind a 300 ms delay, so only the last query typed
 * within that window reaches the repository. clearSearch cancels that job and resets the search
 * fields.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.components.uzOld
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatListViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DachaRepository()
    private val store = LocalStore.get(application)

    private val _state = MutableStateFlow(ChatListUiState())
    val state: StateFlow<ChatListUiState> = _state.asStateFlow()

    private var searchJob: Job? = null

    fun load() {
        val tid = store.getAccountUserId()
        // myTid is written even when null, so a missing account also stops later searches.
        _state.value = _state.value.copy(myTid = tid)
        if (tid == null) {
            _state.value = _state.value.copy(loading = false, threads = emptyList())
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            val threads = repository.listChatThreads(tid)
            _state.value = _state.value.copy(loading = false, threads = threads)
            // The unread count is refreshed only after the threads have been published to the
            // state.
            store.updateUnreadCount(threads)
        }
    }

    fun setSearchQuery(query: String) {
        _state.value = _state.value.copy(searchQuery = query)
        searchJob?.cancel()
        val trimmed = query.trim()
        // A query shorter than two characters after trimming, for example " a ", clears the
        // results and leaves the search job cancelled.
        if (trimmed.length < 2) {
            _state.value = _state.value.copy(searchResults = emptyList(), searching = false)
            return
        }
        val tid = _state.value.myTid ?: return
        searchJob = viewModelScope.launch {
            // Debounce typing before hitting the repository
            delay(300)
            _state.value = _state.value.copy(searching = true)
            val normalized = trimmed.uzOld()
            val results = repository.searchUsers(normalized, tid)
            _state.value = _state.value.copy(searchResults = results, searching = false)
        }
    }

    fun clearSearch() {
        searchJob?.cancel()
        _state.value = _state.value.copy(searchQuery = "", searchResults = emptyList(), searching = false)
    }
}
