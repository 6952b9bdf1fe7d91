package com.quadania.app.ui.screens

import com.quadania.app.data.model.OwnerMessage

internal class OpenDachaSelect(
    private val message: OwnerMessage,
    private val onOpenDacha: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        val up = this
        // Does nothing when the message has no dacha id.
        up.message.dachaId?.let { up.onOpenDacha(it) }
    }
}
