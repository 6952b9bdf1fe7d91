/*
 * When invoked, passes the message's dachaId to the callback, and does nothing if the message has
 * no dachaId.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.OwnerMessage

internal class OpenDachaSelect(
    private val message: OwnerMessage,
    private val onOpenDacha: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        message.dachaId?.let { onOpenDacha(it) }
    }
}
