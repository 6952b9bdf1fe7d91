/*
 * Behaves like AskedChatThreadOpenAction: onOpenThread receives dachaId, otherTid, dachaName and
 * otherName in that order. The two String arguments would still compile if swapped, so their order
 * must be kept by hand.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.ChatThread

internal class PersonalChatThreadOpenAction(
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
