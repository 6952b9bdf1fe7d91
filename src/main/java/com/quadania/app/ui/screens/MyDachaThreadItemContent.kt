/*
 * Renders one chat thread row in a lazy list: it takes the thread at the given index, asks the
 * seen store for its unread count, and gives the row a click action that is remembered from the
 * store, thread and callback.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.ChatThread

internal class MyDachaThreadItemContent(
    private val items: List<ChatThread>,
    private val seenStore: LocalStore,
    private val onOpenThread: (Int, Long, String, String) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val thread = items[index]
        // Read again on every composition rather than remembered.
        val unreadCount = seenStore.unreadMessages(thread)
        ChatThreadRow(
            thread = thread,
            unreadCount = unreadCount,
            onClick = remember(seenStore, thread, onOpenThread) {
                ChatThreadOpenAction(seenStore, thread, onOpenThread)
            },
        )
    }
}
