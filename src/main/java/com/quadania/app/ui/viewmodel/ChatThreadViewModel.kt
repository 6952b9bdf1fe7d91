/*
 * Loads and sends messages for one chat thread, exposing everything through a single StateFlow
 * whose value each method replaces with a modified copy. load must be called first: it stores the
 * dacha and other-party ids that refreshSilently and send reuse. send encodes an optional photo
 * and voice file as Base64, posts them with the trimmed text, and on success clears the draft and
 * calls load again to fetch the updated thread. Every network call needs the stored account user
 * id and stops when it is absent.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.SendChatMessageRequest
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.ImageCodec
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatThreadViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = DachaRepository()
    private val store = LocalStore.get(application)
    private val _state = MutableStateFlow(ChatThreadUiState())
    val state: StateFlow<ChatThreadUiState> = _state.asStateFlow()

    /**
     * Zero until load runs; refreshSilently and send use whatever values the last load call
     * stored.
     */
    private var dachaId: Int = 0
    private var otherTid: Long = 0L

    fun load(dachaId: Int, otherTid: Long) {
        this.dachaId = dachaId
        this.otherTid = otherTid
        val accountUserId = store.getAccountUserId()
        // myTid is set before the null check, so a missing account also resets it to null.
        _state.value = _state.value.copy(myTid = accountUserId)
        if (accountUserId == null) {
            _state.value = _state.value.copy(loading = false, error = "Avval ro'yxatdan o'ting")
            return
        }
        viewModelScope.launch {
            // Clearing error here keeps a message from an earlier failed load from showing
            // alongside fresh data.
            _state.value = _state.value.copy(loading = true, error = null)
            val res = repository.getChatThread(accountUserId, dachaId, otherTid)
            if (res != null) {
                _state.value = _state.value.copy(
                    loading = false,
                    dachaName = res.dachaName ?: _state.value.dachaName,
                    messages = res.messages
                )
            } else {
                _state.value = _state.value.copy(loading = false, error = "Suhbatni yuklab bo'lmadi")
            }
        }
    }

    fun refreshSilently() {
        val accountUserId = store.getAccountUserId() ?: return
        viewModelScope.launch {
            val res = repository.getChatThread(accountUserId, dachaId, otherTid) ?: return@launch
            // Only message counts are compared, so a thread whose messages changed but kept the
            // same count is not replaced; a failed fetch leaves state untouched.
            if (res.messages.size != _state.value.messages.size) {
                _state.value = _state.value.copy(messages = res.messages)
            }
        }
    }

    fun setDraftText(text: String) {
        _state.value = _state.value.copy(draftText = text)
    }

    fun send(text: String, photoUri: Uri?, voiceFilePath: String?) {
        val accountUserId = store.getAccountUserId() ?: return
        // This check is repeated after encoding because a photo or voice file that fails to read
        // becomes null and can leave nothing to send.
        if (text.isBlank() && photoUri == null && voiceFilePath == null) return
        _state.value = _state.value.copy(sending = true, error = null)
        viewModelScope.launch {
            val photoBase64 = photoUri?.let { uri -> readUriAsBase64(uri) }
            val voiceBase64 = voiceFilePath?.let { path -> readFileAsBase64(path) }
            if (text.isBlank() && photoBase64 == null && voiceBase64 == null) {
                _state.value = _state.value.copy(sending = false, error = "Xabar yuborilmadi")
                return@launch
            }
            val res = repository.sendChatMessage(
                SendChatMessageRequest(
                    dachaId,
                    accountUserId,
                    otherTid,
                    store.getUserName(),
                    text.trim(),
                    photoBase64,
                    voiceBase64
                )
            )
            if (res.ok) {
                _state.value = _state.value.copy(sending = false, draftText = "")
                // Reloading raises loading again and refetches the whole thread, including the
                // message just sent.
                load(dachaId, otherTid)
            } else {
                _state.value = _state.value.copy(sending = false, error = res.error ?: "Xabar yuborilmadi")
            }
        }
    }

    private fun readUriAsBase64(uri: Uri): String? =
        ImageCodec.readAndCompressToBase64(getApplication<Application>().contentResolver, uri)

    private fun readFileAsBase64(path: String): String? {
        return try {
            val bytes = File(path).readBytes()
            // Files above 6 MiB (6 × 1024 × 1024 = 6,291,456 bytes) return null, as does any read
            // error, so the attachment is dropped without a separate error.
            if (bytes.size > 6 * 1024 * 1024) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }
}
