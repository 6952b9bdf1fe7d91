package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.quadania.app.ui.viewmodel.ChatThreadUiState

// Scrolls the chat list to its last message.
internal suspend fun scrollToLatestMessage(
    listState: LazyListState,
    state: State<ChatThreadUiState>,
) {
    // Scrolls to index size - 1, so with 5 messages the target is index 4; an empty list stays put.
    if (state.value.messages.isEmpty()) return
    listState.animateScrollToItem(state.value.messages.size - 1)
}
