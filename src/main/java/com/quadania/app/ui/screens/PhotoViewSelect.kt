/*
 * A callback that puts its message into photoViewState, overwriting whatever message was there
 * before.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.OwnerMessage

internal class PhotoViewSelect(
    private val message: OwnerMessage,
    private val photoViewState: MutableState<OwnerMessage?>
) : () -> Unit {
    override fun invoke() {
        photoViewState.value = message
    }
}
