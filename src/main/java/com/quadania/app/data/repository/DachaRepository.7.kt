package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.ChatRequest
import com.quadania.app.data.model.ChatResponse
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.EditDachaRequest
import com.quadania.app.data.model.EditDachaResponse
import com.quadania.app.data.model.FavoriteToggleRequest
import com.quadania.app.data.model.SyncResponse
import com.quadania.app.data.model.VerifyOwnerRequest

// Remote calls that sync the account, fetch and change dachas and favorites,
// verify an owner and send chat messages, each delegating to the API service.
class DachaRepository(private val api: ApiService) {

    /**
     * Null covers a thrown call, a non-2xx status, an empty body and ok = false alike.
     */
    suspend fun syncAccount(userId: Long): SyncResponse? = runCatching {
        api.syncAccount(userId).takeIf { it.isSuccessful }?.body()
            ?.takeIf { it.ok }
    }.getOrNull()

    suspend fun telegramLinkToken(): String? = runCatching {
        api.telegramLinkToken().takeIf { it.isSuccessful }?.body()
            ?.takeIf { it.ok }
            ?.token
    }.getOrNull()

    suspend fun toggleFavoriteRemote(userId: Long, dachaId: Int, favorite: Boolean) {
        // Failures are dropped, so the caller cannot tell whether the change reached the server.
        runCatching {
            api.toggleFavoriteRemote(FavoriteToggleRequest(userId, dachaId, favorite))
        }
    }

    suspend fun userDachalar(userId: Long): List<Dacha> = runCatching {
        val response = api.userDachalar(userId)
        if (response.isSuccessful) {
            response.body() ?: emptyList()
        } else emptyList()
    }.getOrDefault(emptyList())

    suspend fun pingDachaView(dachaId: Int) {
        runCatching {
            api.pingDachaView(dachaId)
        }
    }

    suspend fun editDacha(dachaId: Int, request: EditDachaRequest): EditDachaResponse {
        // A thrown call becomes ok = false rather than an exception, so callers always get a
        // result.
        val response = runCatching { api.editDacha(dachaId, request) }.getOrNull()
            ?: return EditDachaResponse(
                ok = false,
                error = "Tarmoq xatosi",
            )
        return if (response.isSuccessful) {
            response.body()
                ?: EditDachaResponse(
                    ok = false,
                    error = "Serverdan bo'sh javob keldi",
                )
        } else {
            // Reading the error body can fail too; it then falls back to an empty string so the
            // fallbacks below still apply.
            val rawBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
            // Prefers the "error" field; otherwise a 500-character body yields its first 160
            // characters, and a blank body yields the fixed message.
            val serverError = jsonField(rawBody, "error")
                ?: rawBody.take(160).ifBlank { "Server sababini bildirmadi" }
            EditDachaResponse(
                ok = false,
                error = serverError,
            )
        }
    }

    suspend fun verifyOwner(phone: String, ism: String): Boolean = runCatching {
        api.verifyOwner(VerifyOwnerRequest(phone, ism))
            .takeIf { it.isSuccessful }
            ?.body()
            ?.ok == true
    }.getOrDefault(false)

    /**
     * Unlike the other calls, exceptions here reach the caller.
     */
    suspend fun chat(message: String): ChatResponse {
        return api.chat(ChatRequest(message))
    }

}
