/*
 * Callback that hides the QR view by setting showQrState to false.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowQrOff(private val showQrState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showQrState.value = false
    }
}
