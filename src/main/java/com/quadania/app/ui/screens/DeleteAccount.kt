/*
 * Asks the server to delete the current account. On success it clears the local login and resets
 * the screen's account state. A long toast reports the outcome either way.
 */
package com.quadania.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.local.LocalStore

internal suspend fun deleteAccount(
    store: LocalStore,
    delCtx: Context,
    deletingState: MutableState<Boolean>,
    ownerVerifiedState: MutableState<Boolean>,
    anyVerifiedState: MutableState<Boolean>,
    displayNameState: MutableState<String?>,
    hasAccountState: MutableState<Boolean>,
    showDeleteDialogState: MutableState<Boolean>
) {
    // Any thrown exception, such as a network error, counts as failure, the same as a response
    // outside the 2xx range.
    val ok = try {
        ApiClient.service.deleteMyAccount().isSuccessful
    } catch (_: Exception) {
        false
    }
    // Cleared before the branch so the deleting flag drops on both outcomes; this function never
    // sets it true.
    deletingState.value = false
    if (ok) {
        // Local data is cleared only after the server confirms the deletion. On failure every
        // state, including the open dialog, is left as it was.
        store.logout()
        ownerVerifiedState.value = false
        anyVerifiedState.value = false
        displayNameState.value = null
        hasAccountState.value = false
        showDeleteDialogState.value = false
        Toast.makeText(delCtx, "Hisob o'chirildi", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(delCtx, "Xatolik. Internetni tekshirib qayta urinib ko'ring", Toast.LENGTH_LONG).show()
    }
}
