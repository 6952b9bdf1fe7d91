/*
 * Immutable snapshot of one chat thread screen: its names, messages, the account id, send
 * progress, an optional error text and the draft text.
 */
package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.ChatMessage

data class ChatThreadUiState(
    val loading: Boolean = true,
    val dachaName: String = "",
    val otherName: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val myTid: Long? = null,
    val sending: Boolean = false,
    val error: String? = null,
    val draftText: String = "",
)
