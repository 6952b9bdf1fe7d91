/*
 * Sends the draft nickname to the server for tid. When the server returns a non-blank nickname, it
 * is saved both to screen state and to LocalStore, and editing ends. Otherwise an error message is
 * shown.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository

internal suspend fun saveNickname(
    tid: Long,
    store: LocalStore,
    draftState: MutableState<String>,
    savingState: MutableState<Boolean>,
    nicknameState: MutableState<String?>,
    nickAutoState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    val resp = DachaRepository().setNickname(tid, draftState.value)
    savingState.value = false
    // The server's returned nickname is stored, not the draft, so any change the server makes is
    // kept.
    if (resp.ok && !resp.nickname.isNullOrBlank()) {
        nicknameState.value = resp.nickname
        nickAutoState.value = false
        store.nickname = resp.nickname
        store.nickAuto = false
        editingState.value = false
    } else {
        // Uses a fixed message when the response has no error text; editing stays on so the user
        // can retry.
        errorState.value = resp.error ?: "Saqlab bo'lmadi"
    }
}
