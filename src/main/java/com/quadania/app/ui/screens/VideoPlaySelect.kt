/*
 * A callback that writes its fixed message into videoPlayState, replacing whatever value,
 * including null, was there.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.OwnerMessage

internal class VideoPlaySelect(
    private val message: OwnerMessage,
    private val videoPlayState: MutableState<OwnerMessage?>
) : () -> Unit {
    override fun invoke() {
        videoPlayState.value = message
    }
}
