/*
 * Immutable snapshot of the chat list screen: whether threads are loading, the threads, the
 * account id, and the user search query, results and progress.
 */
package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.ChatThread
import com.quadania.app.data.model.UserSearchResult

data class ChatListUiState(
    val loading: Boolean = true,
    val threads: List<ChatThread> = emptyList(),
    val myTid: Long? = null,
    val searchQuery: String = "",
    val searchResults: List<UserSearchResult> = emptyList(),
    val searching: Boolean = false,
)
