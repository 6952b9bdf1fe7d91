/*
 * When invoked, it writes its message into actionMsgState and replaces any earlier value, so
 * composables that read that state see the new selection.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.OwnerMessage

internal class ActionMessagePhotoSelect(
    private val message: OwnerMessage,
    private val actionMsgState: MutableState<OwnerMessage?>
) : () -> Unit {
    override fun invoke() {
        val up = this
        up.actionMsgState.value = up.message
    }
}
