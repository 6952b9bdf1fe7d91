/*
 * Works as a no-argument callback: each call replaces the shared state's value with this one
 * message.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.OwnerMessage

internal class ActionMessageSelect(
    private val message: OwnerMessage,
    private val actionMsgState: MutableState<OwnerMessage?>
) : () -> Unit {
    override fun invoke() {
        val up = this
        up.actionMsgState.value = up.message
    }
}
