/*
 * Scrolls the list to the message that this message's refId points at, then briefly highlights it.
 * The work runs in a launched coroutine over the messages current at that moment. If no id
 * matches, only the info text is set. Otherwise the highlight id stays set for 1400 ms.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScrollToMessageAction(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val message: OwnerMessage,
    private val dataState: MutableState<OwnerRoomMessages>,
    private val flashIdState: MutableState<Int?>,
    private val infoState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val list = dataState.value.messages
            val idx =
                list.indexOfFirst { it.id == message.refId }
            if (idx < 0) {
                infoState.value = "Xabar topilmadi"
                return@launch
            }
            // Suspends until the scroll animation finishes, so the highlight begins after the
            // target is on screen.
            listState.animateScrollToItem(idx)
            // Highlight the referenced message for a short while
            flashIdState.value = message.refId
            // Cleared only while it is still this message's highlight, so a later tap keeps its own.
            delay(1400)
            if (flashIdState.value == message.refId) flashIdState.value = null
        }
    }
}
