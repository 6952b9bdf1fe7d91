/*
 * Callback that shows the QR view by setting showQrState to true.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowQrOn(private val showQrState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showQrState.value = true
    }
}
