package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState
import com.quadania.app.data.model.OwnerMessage

// Ответ на выбранное сообщение: делает его текущим replyTo.
class ReplyToMessageAction(
    private val m: OwnerMessage,
    private val replyTo: MutableState<OwnerMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier reply target; only one message is quoted at a time.
        replyTo.value = m
    }
}
