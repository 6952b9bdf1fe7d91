/*
 * Sends the given text to the room as a "text" OwnerSendRequest, carrying the quoted message's id
 * as replyTo, or null when nothing is quoted. invoke suspends through apiSend and, on success,
 * through refresh, so it must run in a coroutine.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.OwnerSendRequest
import com.quadania.app.data.repository.DachaRepository

// Отправка текста в OWNER-комнату: при ошибке её текст попадает в info,
// при успехе цитата сбрасывается и сообщения комнаты перезагружаются.
class OwnerRoomSendAction(
    private val text: String,
    private val quote: MutableState<OwnerMessage?>,
    private val dm: DmTarget?,
    private val repo: DachaRepository,
    private val roomKey: String,
    private val listState: LazyListState,
    private val data: MutableState<OwnerRoomMessages>,
    private val info: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val req = OwnerSendRequest("text", text, replyTo = quote.value?.id)
        val s = apiSend(dm, repo, roomKey, req)
        // Only a null result counts as success. Any non-null string is both the failure signal and
        // the message shown to the user.
        if (s != null) info.value = s
        else {
            quote.value = null
            refresh(dm, repo, roomKey, listState, data)
        }
    }
}
