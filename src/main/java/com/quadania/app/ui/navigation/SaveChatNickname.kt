package com.quadania.app.ui.navigation

import androidx.compose.runtime.MutableState
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository

/**
 * Saves the nickname typed in the chat nickname dialog. If the server
 * refuses because the nickname can only be set once ("bir marta"), the
 * nickname already stored on the server is loaded and used instead.
 */
internal suspend fun saveChatNickname(
    tid: Long,
    store: LocalStore,
    onDone: () -> Unit,
    draft: MutableState<String>,
    saving: MutableState<Boolean>,
    err: MutableState<String>,
) {
    // A fresh repository is created for each call, so each save uses a new instance.
    val repo = DachaRepository()
    val r = repo.setNickname(tid, draft.value)
    // The saving flag is cleared before any branch, so the progress state ends on success and on
    // failure alike.
    saving.value = false
    // Success also needs a non-blank nickname in the reply. An ok reply without one falls through
    // to the error path.
    if (r.ok && !r.nickname.isNullOrBlank()) {
        store.setNickname(r.nickname)
        onDone()
    } else {
        // Nickname already set once: fall back to the one the server has.
        val lockedBack = r.error?.contains("bir marta") == true
        // Only a refusal whose error contains "bir marta" causes a second request. Other failures
        // go straight to the error message.
        val info = if (lockedBack) DachaRepository().nickInfo() else null
        if (info != null && !info.nickname.isNullOrBlank()) {
            store.setNickname(info.nickname)
            store.setNickAuto(info.nickAuto)
            onDone()
        } else {
            // When the server gives no error text, a fixed fallback message is shown.
            err.value = r.error ?: "Saqlab bo'lmadi"
        }
    }
}
