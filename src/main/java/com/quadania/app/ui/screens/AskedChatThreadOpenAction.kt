/*
 * Click callback for one ChatThread: it records the thread as seen in seenStore, then passes
 * dachaId, otherTid, dachaName and otherName to onOpenThread. The two String arguments must stay
 * in this order, because swapping them would still compile.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.ChatThread

internal class AskedChatThreadOpenAction(
    private val seenStore: LocalStore,
    private val thread: ChatThread,
    private val onOpenThread: (Int, Long, String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Mark the thread as seen, then open it
        seenStore.markChatSeen(thread)
        onOpenThread(
            thread.dachaId,
            thread.otherTid,
            thread.dachaName,
            thread.otherName,
        )
    }
}
