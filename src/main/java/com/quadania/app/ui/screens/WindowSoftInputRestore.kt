/*
 * Puts the saved soft input mode back on the window when the effect is disposed, doing nothing if
 * either is null.
 */
package com.quadania.app.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

private class WindowSoftInputRestore(private val window: Window?, private val oldSoftInputMode: Int?) : DisposableEffectResult {
    override fun dispose() {
        if (window != null && oldSoftInputMode != null) {
            window.setSoftInputMode(oldSoftInputMode)
        }
    }
}
