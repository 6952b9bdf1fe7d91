package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.AdminNotifyRequest
import com.quadania.app.data.model.ChatThread
import com.quadania.app.data.model.ChatThreadResponse
import com.quadania.app.data.model.ClientErrorRequest
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.GenericResponse
import com.quadania.app.data.model.MessageOwnerRequest
import com.quadania.app.data.model.OwnerRoom
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.SendChatMessageRequest
import com.quadania.app.data.model.SubmitListingRequest
import com.quadania.app.data.model.SubmitListingResponse

class DachaRepository(private val api: ApiService) {

    private companion object {
        @Volatile
        var cacheList: List<Dacha>? = null

        @Volatile
        var cacheAt: Long = 0L
    }

    /**
     * Submit a new listing.
     *
     * This call returns a response in every case (2xx and error codes alike):
     * network failure and a non-2xx are folded into the same typed response.
     */
    suspend fun submitListing(request: SubmitListingRequest): SubmitListingResponse {
        val response = runCatching { api.submitListing(request) }.getOrNull()
            ?: return SubmitListingResponse(received = false, message = "Tarmoq xatosi")
        if (response.isSuccessful) {
            return response.body() ?: SubmitListingResponse(received = false, message = "Serverdan bo'sh javob keldi")
        }
        // Reading the error body can throw, so it is wrapped; a missing body becomes "".
        val raw = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        // Prefers the JSON "error" field; when jsonField yields null, falls back to the first 200
        // characters of the raw body, then to fixed text if that is blank.
        val serverMsg = jsonField(raw, "error") ?: raw.take(200).ifBlank { "Server sababini bildirmadi" }
        return SubmitListingResponse(received = false, message = "HTTP ${response.code()}: $serverMsg")
    }

    /** Sends a message to the owner of a dacha. */
    suspend fun messageOwner(dachaId: Int, message: String): GenericResponse =
        api.messageOwner(MessageOwnerRequest(dachaId = dachaId, message = message))

    /** Chat threads for the given user. Returns [] on any failure. */
    suspend fun listChatThreads(tid: Long): List<ChatThread> =
        runCatching { api.getChatThreads(tid) }.getOrNull()?.let {
            // Non-2xx and an empty body both collapse to an empty list, which callers cannot tell
            // apart from having no threads.
            if (it.isSuccessful) it.body() else null
        } ?: emptyList()

    /** One chat thread. null on failure. */
    suspend fun getChatThread(tid: Long, dachaId: Int, other: Long): ChatThreadResponse? {
        // null covers a thrown call, a non-2xx code and an empty body alike.
        val response = runCatching { api.getChatThread(tid, dachaId, other) }.getOrNull() ?: return null
        return if (response.isSuccessful) response.body() else null
    }

    /** Sends a chat message; failures come back as a typed response. */
    suspend fun sendChatMessage(request: com.quadania.app.data.model.SendChatMessageRequest): GenericResponse {
        val response = runCatching { api.sendChatMessage(request) }.getOrNull()
            ?: return GenericResponse(received = false, message = "Tarmoq xatosi")
        if (response.isSuccessful) {
            return response.body() ?: GenericResponse(received = false, message = "Serverdan bo'sh javob keldi")
        }
        val raw = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        // Unlike submitListing, no HTTP code prefix is added, and the raw fallback is capped at
        // 160 characters.
        val serverMsg = jsonField(raw, "error") ?: raw.take(160).ifBlank { "Server sababini bildirmadi" }
        return GenericResponse(received = false, message = serverMsg)
    }

    /** Reports a client-side error to the backend. */
    suspend fun sendClientError(text: String, app: String, device: String, user: String): GenericResponse =
        api.clientError(ClientErrorRequest(text, app, device, user))

    /** Sends a message to the admin through the backend. */
    suspend fun notifyAdmin(message: String): GenericResponse =
        api.notifyAdmin(AdminNotifyRequest(message))

    /** Admin-only: every owner room, or null with an error message. */
    suspend fun ownerRooms(): Pair<List<OwnerRoom>?, String?> {
        val response = runCatching { api.ownerRooms() }.getOrNull()
            ?: return null to "Tarmoq xatosi"
        // A successful call with no body becomes an empty list, so a null list always signals
        // failure and comes with a message.
        if (response.isSuccessful) return (response.body() ?: emptyList()) to null
        val raw = runCatching { response.errorBody()?.string() }.getOrNull()
        return null to (jsonField(raw ?: "", "error") ?: "Xatolik")
    }

    /** Admin-only: messages of one owner room. null on failure. */
    suspend fun ownerRoomMessages(key: String): OwnerRoomMessages? {
        val response = runCatching { api.ownerRoomMessages(key) }.getOrNull() ?: return null
        return if (response.isSuccessful) response.body() else null
    }
}
