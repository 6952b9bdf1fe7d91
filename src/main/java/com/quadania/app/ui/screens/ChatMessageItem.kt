/*
 * Renders one chat bubble per lazy list index and flags it as the viewer's own when its fromTid
 * matches myTid in the UI state. Tapping media in a bubble writes that URL into the shared viewer
 * state.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quadania.app.data.model.ChatMessage
import com.quadania.app.ui.viewmodel.ChatThreadUiState

// Lazy list item content for the chat messages: items(messages) { message -> ... }.
class ChatMessageItem(
    private val items: List<Any>,
    private val state: State<ChatThreadUiState>,
    private val viewerUrlDelegate: MutableState<String?>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the list holds anything other than a ChatMessage.
        val message = items[index] as ChatMessage
        val currentTid = state.value.myTid
        // A null myTid makes every message count as not from me, including one whose fromTid is
        // null.
        val fromMe = currentTid != null && message.fromTid == currentTid
        // With no keys, the setter from the first composition is kept, and it always writes to
        // this item's viewerUrlDelegate.
        val onOpenViewer = remember {
            ChatViewerUrlSetter(viewerUrlDelegate)
        }

        MessageBubble(
            message = message,
            fromMe = fromMe,
            onOpenViewer = onOpenViewer,
        )
    }
}
