/*
 * Sends a recorded video circle to the owner room. The file is encoded with fileToB64, packed into
 * an OwnerSendRequest with the quoted message's id, and posted through apiSend, after which the
 * caller's state holders are updated.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.OwnerSendRequest
import com.quadania.app.data.repository.DachaRepository

/**
 * Отправляет записанный кружок в овнер-комнату как видео (base64) вместе с длительностью
 * и цитатой; после успеха сбрасывает цитату и обновляет ленту, иначе показывает ошибку.
 */
internal suspend fun sendOwnerRoomVideo(
    file: java.io.File,
    durationSec: Int,
    quote: androidx.compose.runtime.MutableState<OwnerMessage?>,
    dm: DmTarget?,
    repo: DachaRepository,
    roomKey: String,
    sending: androidx.compose.runtime.MutableState<Boolean>,
    listState: LazyListState,
    data: androidx.compose.runtime.MutableState<OwnerRoomMessages>,
    info: androidx.compose.runtime.MutableState<String?>,
) {
    val video = fileToB64(file)
    val ownerQuote = quote.value
    val req = OwnerSendRequest(
        kind = "video_note",
        videoBase64 = video,
        videoDur = durationSec,
        replyTo = ownerQuote?.id,
    )
    val err = apiSend(dm, repo, roomKey, req)
    // The sending flag and the recorded file are cleared whatever the result, so a failed send
    // needs a new recording.
    sending.value = false
    file.delete()
    // The quote is kept on failure, so it stays attached for the next attempt; refresh runs only
    // on success.
    if (err != null) info.value = err else { quote.value = null; refresh(dm, repo, roomKey, listState, data) }
}
