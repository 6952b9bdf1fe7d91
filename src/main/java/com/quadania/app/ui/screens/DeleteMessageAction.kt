/*
 * Deletes one message and then reloads the room. invoke awaits apiDelete with the message id and
 * only afterwards calls refresh, using the same dm, repo and roomKey. An exception from apiDelete
 * propagates and skips the reload.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository

// Удаление сообщения с последующей перезагрузкой сообщений комнаты.
class DeleteMessageAction(
    private val m: OwnerMessage,
    private val dm: DmTarget?,
    private val repo: DachaRepository,
    private val roomKey: String,
    private val listState: LazyListState,
    private val data: MutableState<OwnerRoomMessages>,
) {
    /**
     * Must run in a coroutine, because both steps suspend and run in sequence.
     */
    suspend operator fun invoke() {
        apiDelete(dm, repo, m.id)
        refresh(dm, repo, roomKey, listState, data)
    }
}
