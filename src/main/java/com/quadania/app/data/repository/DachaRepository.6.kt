package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.BookDachaRequest
import com.quadania.app.data.model.BookDachaResponse
import com.quadania.app.data.model.BookingPaymentRequest
import com.quadania.app.data.model.BookingPaymentResponse
import com.quadania.app.data.model.BookingStatusResponse
import com.quadania.app.data.model.FcmTokenRequest
import com.quadania.app.data.model.SetNicknameRequest
import com.quadania.app.data.model.SetNicknameResponse
import com.quadania.app.data.model.UserSearchResult

// Suspending calls that set a nickname, register a push token, search users,
// book a dacha, submit a booking payment and read a booking's status. Each call
// turns network or HTTP failures into a fallback value.
class DachaRepository(private val api: ApiService) {

    /** Turn an HTTP error body into a readable reason, with safe fallbacks. */
    private fun errorReason(body: String, limit: Int = 160): String =
        jsonField(body, "error") ?: body.take(limit).ifBlank { "Server sababini bildirmadi" }

    suspend fun setNickname(tid: Long, nickname: String): SetNicknameResponse {
        // Any Throwable from the call becomes a network-error result instead of propagating.
        val response = try { api.setNickname(SetNicknameRequest(tid, nickname)) }
        catch (_: Throwable) { return SetNicknameResponse(false, error = "Tarmoq xatosi") }
        if (response.isSuccessful) {
            return response.body()
                ?: SetNicknameResponse(false, error = "Serverdan bo'sh javob keldi")
        }
        // The error body is read inside runCatching, so a null body or a failed read becomes ""
        // and errorReason supplies its fallback text.
        val err = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        return SetNicknameResponse(false, error = errorReason(err))
    }

    suspend fun registerFcmToken(tid: Long, token: String) {
        // Thrown failures and HTTP error statuses are both ignored, so the caller never learns
        // that the token was not stored.
        runCatching { api.registerFcmToken(FcmTokenRequest(tid, token)) }
    }

    suspend fun searchUsers(query: String, tid: Long): List<UserSearchResult> {
        // A thrown call, a non-2xx status and a null body all give an empty list, which callers
        // cannot tell apart from no matches.
        val response = runCatching {
            api.searchUsers(query, tid)
        }.getOrNull() ?: return emptyList()
        if (response.isSuccessful) response.body()?.let { return it }
        return emptyList()
    }

    suspend fun bookDacha(dachaId: Int, request: BookDachaRequest): BookDachaResponse {
        val response = try { api.bookDacha(dachaId, request) }
        catch (_: Throwable) {
            return BookDachaResponse(false, error = "Tarmoq xatosi")
        }
        if (response.isSuccessful) {
            return response.body()
                ?: BookDachaResponse(false, error = "Serverdan bo'sh javob keldi")
        }
        // With an empty error body and status 500, the reason reads "HTTP 500: Server sababini
        // bildirmadi". A non-empty body is cut at 200 characters, not the default 160.
        val err = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        // Include the HTTP status code with the reason.
        return BookDachaResponse(
            success = false,
            error   = "HTTP ${response.code()}: ${errorReason(err, 200)}"
        )
    }

    suspend fun submitBookingPayment(
        bookingId: Int,
        request: BookingPaymentRequest
    ): BookingPaymentResponse {
        val response = runCatching {
            api.submitBookingPayment(bookingId, request)
        }.getOrNull() ?: return BookingPaymentResponse(false, error = "Tarmoq xatosi")
        if (response.isSuccessful) {
            return response.body()
                ?: BookingPaymentResponse(false, error = "Serverdan bo'sh javob keldi")
        }
        val err = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        return BookingPaymentResponse(false, error = errorReason(err))
    }

    suspend fun getBookingStatus(bookingId: Int): BookingStatusResponse? {
        // null covers every failure: a thrown call, a non-2xx status or an empty body.
        val response = runCatching { api.getBookingStatus(bookingId) }.getOrNull() ?: return null
        return if (response.isSuccessful) response.body() else null
    }
}
