/*
 * Zero-argument callback that first marks one chat thread as seen in the local store and then
 * opens it.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.ChatThread

internal class ChatThreadOpenAction(
    private val seenStore: LocalStore,
    private val thread: ChatThread,
    private val onOpenThread: (Int, Long, String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Mark the thread as seen, then open it
        seenStore.markChatSeen(thread)
        // Passes the thread's ids and names in the order onOpenThread declares: (Int, Long,
        // String, String).
        onOpenThread(thread.dachaId, thread.otherTid, thread.dachaName, thread.otherName)
    }
}
