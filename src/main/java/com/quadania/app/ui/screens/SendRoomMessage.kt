package com.quadania.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerDachaRef
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.OwnerSendRequest
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.ImageCodec

private suspend fun sendRoomMessage(
    edit: OwnerMessage?, text: String, photo: Uri?,
    dacha: OwnerDachaRef?, quoted: OwnerMessage?, target: DmTarget,
    repository: DachaRepository, context: Context, roomKey: String,
    sending: MutableState<Boolean>, draft: MutableState<String>,
    editing: MutableState<OwnerMessage?>, quote: MutableState<OwnerMessage?>,
    attachDacha: MutableState<OwnerDachaRef?>, photoUri: MutableState<Uri?>,
    listState: LazyListState, data: MutableState<OwnerRoomMessages?>,
    info: MutableState<String?>
) {
    // Editing an existing message replaces its text; otherwise a new message is sent.
    val err: String? = if (edit != null) {
        // Only the text is sent for an edit. The photo, attached dacha and quote are ignored on
        // this path.
        apiEdit(target, repository, edit.id, text)
    } else {
        // The photo is read and compressed to base64 only for new messages, never for edits.
        val b64 = photo?.let { ImageCodec.readAndCompressToBase64(context.contentResolver, it) }
        apiSend(
            target, repository, roomKey,
            OwnerSendRequest(type = "text", text = text, dachaId = dacha?.id, imageBase64 = b64, replyTo = quoted?.id),
        )
    }
    // Cleared before the result is checked, so a failed send also lets the user try again.
    sending.value = false
    // On failure the draft, quote, attachments and edit state are all kept so the user can retry.
    // Only the error text is shown.
    if (err != null) info.value = err else {
        draft.value = ""; editing.value = null; quote.value = null
        attachDacha.value = null; photoUri.value = null
        refresh(target, repository, roomKey, listState, data)
    }
}
