/*
 * Wraps the app's backend calls in suspend functions. Most of them turn thrown exceptions and
 * non-2xx HTTP responses into typed failure responses, nulls, empty collections, false, or error
 * strings. Each method builds a request model, calls the injected ApiService, and on failure reads
 * the error body once, taking a reason from jsonField's "error" result or, in most cases, a
 * truncated raw body or a fixed Uzbek message. The dacha list is the only data held between calls:
 * a process-wide cache with a 45-second lifetime, shared by all instances. listDachalar,
 * reviewsFor, getStats, messageOwner, sendClientError, notifyAdmin and chat catch nothing, so
 * their exceptions reach the caller.
 */
package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.AdminNotifyRequest
import com.quadania.app.data.model.AuthAccount
import com.quadania.app.data.model.BookDachaRequest
import com.quadania.app.data.model.BookDachaResponse
import com.quadania.app.data.model.BookingPaymentRequest
import com.quadania.app.data.model.BookingPaymentResponse
import com.quadania.app.data.model.BookingStatusResponse
import com.quadania.app.data.model.ChatRequest
import com.quadania.app.data.model.ChatResponse
import com.quadania.app.data.model.ChatThread
import com.quadania.app.data.model.ChatThreadResponse
import com.quadania.app.data.model.ClientErrorRequest
import com.quadania.app.data.model.ClubStatus
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.DayPrice
import com.quadania.app.data.model.DayPriceEdit
import com.quadania.app.data.model.DayPricesResponse
import com.quadania.app.data.model.DmEditRequest
import com.quadania.app.data.model.DmProfile
import com.quadania.app.data.model.DmRateRequest
import com.quadania.app.data.model.DmRateResult
import com.quadania.app.data.model.DmReactRequest
import com.quadania.app.data.model.DmSendRequest
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.DmTidRequest
import com.quadania.app.data.model.EditDachaRequest
import com.quadania.app.data.model.EditDachaResponse
import com.quadania.app.data.model.FavoriteToggleRequest
import com.quadania.app.data.model.FcmTokenRequest
import com.quadania.app.data.model.GenericResponse
import com.quadania.app.data.model.MessageOwnerRequest
import com.quadania.app.data.model.NickInfoResponse
import com.quadania.app.data.model.OwnerBooking
import com.quadania.app.data.model.OwnerEditRequest
import com.quadania.app.data.model.OwnerMember
import com.quadania.app.data.model.OwnerReactRequest
import com.quadania.app.data.model.OwnerReplyRequest
import com.quadania.app.data.model.OwnerRoom
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.OwnerSendRequest
import com.quadania.app.data.model.PhotoDeleteRequest
import com.quadania.app.data.model.PhotoReorderRequest
import com.quadania.app.data.model.PhotosResponse
import com.quadania.app.data.model.RequestCodeRequest
import com.quadania.app.data.model.Review
import com.quadania.app.data.model.SendChatMessageRequest
import com.quadania.app.data.model.SetDayPricesRequest
import com.quadania.app.data.model.SetNicknameRequest
import com.quadania.app.data.model.SetNicknameResponse
import com.quadania.app.data.model.Stats
import com.quadania.app.data.model.SubmitListingRequest
import com.quadania.app.data.model.SubmitListingResponse
import com.quadania.app.data.model.SubmitReviewRequest
import com.quadania.app.data.model.SubmitReviewResponse
import com.quadania.app.data.model.SyncResponse
import com.quadania.app.data.model.UserSearchResult
import com.quadania.app.data.model.VerifyCodeRequest
import com.quadania.app.data.model.VerifyOwnerRequest


/**
 * The service defaults to ApiClient.service, so any ApiService implementation can be passed in its
 * place. The cache lives in the companion object, so swapping the service does not reset a list
 * that another instance already fetched.
 */
class DachaRepository(private val api: ApiService = ApiClient.service) {
    // Dachalar ro'yxati keshi faqat xotirada, barcha repository nusxalari uchun umumiy.
    private companion object {
        /**
         * A null value means no cached list. Only listDachalar sets it, and
         * invalidateDachalarCache clears it back to null.
         */
        @Volatile
        var cacheList: List<Dacha>? = null

        /**
         * Holds the time captured just before the fetch that filled cacheList. It is compared with
         * DACHALAR_TTL_MS to decide whether that list is still fresh.
         */
        @Volatile
        var cacheAt: Long = 0L
    }

    /**
     * Returns the cached list when force is false and the cache is under 45 s old. For example,
     * with a fetch at t=1000 ms, a call at t=40000 sees an age of 39000 and returns the cache,
     * while a call at t=47000 fetches again. If getDachalar throws, the exception escapes and the
     * old cache stays in place.
     */
    suspend fun listDachalar(force: Boolean = false): List<Dacha> {
        // The time is taken before the request, so the cache's age counts from the start of the
        // fetch, not from its end.
        val now = System.currentTimeMillis()
        cacheList?.let { cached ->
            if (!force && now - cacheAt < DACHALAR_TTL_MS) return cached
        }
        val dachalar = api.getDachalar()
            .map { dacha ->
                val original = dacha.location
                // Removes a leading run of characters that are neither letters nor digits in any
                // script, then collapses runs of whitespace into one space and trims. For example,
                // "📍  Chorvoq,   Toshkent " becomes "Chorvoq, Toshkent".
                val cleaned = original.replace(Regex("^[^\\p{L}\\p{N}]+"), "").replace(Regex("\\s+"), " ").trim()
                // A Dacha is copied only when its location actually changed; unchanged items keep
                // the instance the API returned.
                if (cleaned != original) dacha.copy(location = cleaned) else dacha
            }
        // The cleaned list is the one cached, so later cache hits return locations that are
        // already normalised.
        cacheList = dachalar
        cacheAt = now
        return dachalar
    }

    /**
     * cacheAt is left as it is. The next listDachalar call still refetches, because with a null
     * list the freshness check is skipped.
     */
    fun invalidateDachalarCache() {
        cacheList = null
    }

    /**
     * Downloads every review on each call and filters them on the client. An unknown id yields an
     * empty list, and network errors propagate.
     */
    suspend fun reviewsFor(dachaId: Int): List<Review> {
        val allReviews = api.getReviews()
        return allReviews.filter { it.dachaId == dachaId }
    }

    suspend fun submitReview(request: SubmitReviewRequest): SubmitReviewResponse {
        // The return inside getOrElse leaves the function at once when the call throws.
        val response = runCatching { api.submitReview(request) }.getOrElse {
            return SubmitReviewResponse(false, error = "Tarmoq xatosi")
        }
        // A 2xx response with an empty body still counts as a failure, shown by a fixed message.
        if (response.isSuccessful) {
            return response.body()
                ?: SubmitReviewResponse(false, error = "Serverdan bo'sh javob keldi")
        }
        // string() can throw while reading the stream, so reading is wrapped. A failed read or a
        // missing error body gives "".
        val body = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
        // The reason is jsonField's "error" value if there is one, otherwise the first 160
        // characters of the raw body, otherwise a fixed message.
        val message = jsonField(body, "error")
            ?: body.take(160).ifBlank { "Server sababini bildirmadi" }
        // notEligible and duplicate are read from the same error body, so the caller can tell an
        // ineligible reviewer apart from a repeated review.
        return SubmitReviewResponse(
            ok = false,
            error = message,
            notEligible = jsonBool(body, "not_eligible"),
            duplicate = jsonBool(body, "duplicate"),
        )
    }

    suspend fun getStats(): Stats = api.getStats()

    suspend fun requestPhoneCode(
        phone: String,
        register: Boolean = false,
        newAccount: Boolean = false,
    ): CodeRequestResult {
        // getOrDefault(null) turns any exception into null. From here on, a network failure and an
        // HTTP error both give delivered=false with no error text, and the error body is never
        // read.
        val response = runCatching {
            api.requestPhoneCode(RequestCodeRequest(phone, register, newAccount))
        }.getOrDefault(null)

        if (response == null || !response.isSuccessful) {
            return CodeRequestResult(delivered = false)
        }
        val body = response.body()
        val error = body?.error
        // The order of the branches matters. ok wins first, then "already_registered". Any other
        // error, including null (for example a null body), lands in the third branch. Only the
        // exact string "not_registered" reaches else and sets notRegistered.
        return when {
            body != null && body.ok -> CodeRequestResult(
                delivered = true,
                code = body.code,
                deliveredVia = body.deliveredVia,
            )
            error == "already_registered" -> CodeRequestResult(
                delivered = false,
                alreadyRegistered = true,
                error = error,
            )
            error == null || error != "not_registered" -> CodeRequestResult(
                delivered = false,
                error = error,
            )
            else -> CodeRequestResult(
                delivered = false,
                notRegistered = true,
                error = error,
            )
        }
    }

    suspend fun verifyPhoneCode(phone: String, code: String, ism: String?): AuthAccount {
        // getOrNull turns a thrown call into a null response, which the check below handles.
        val response = runCatching { api.verifyPhoneCode(VerifyCodeRequest(phone, code, ism)) }.getOrNull()
        if (response != null && response.isSuccessful) {
            val body = response.body()
            // Only a 2xx response whose body has ok == true succeeds. The ism passed in overrides
            // the server's value when it is non-null, and phone is always replaced with the
            // argument.
            return if (body?.ok == true) {
                // Foydalanuvchi kiritgan ismni va raqamni biriktiramiz.
                body.copy(ism = ism ?: body.ism, phone = phone)
            } else {
                // A 2xx response with a null body or ok=false is treated as a wrong code unless
                // the body names its own error.
                AuthAccount(ok = false, error = body?.error ?: "Kod noto'g'ri")
            }
        }
        // A thrown call, a 404 or a 405 all give the same "server did not answer" message, and the
        // body is not inspected.
        if (response == null || response.code() == 404 || response.code() == 405) {
            return AuthAccount(
                ok = false,
                error = "Server javob bermadi. Internet aloqasini tekshirib qayta urinib ko'ring.",
            )
        }
        // This point is reached only for other non-2xx codes. The error body is read once and
        // reused for both checks below.
        val raw = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
        // Server foydalanuvchini bloklagan bo'lsa `blocked=true` keladi.
        if (jsonBool(raw, "blocked")) {
            // error may be null here, because jsonField's result is passed through without a
            // fallback.
            return AuthAccount(
                ok = false,
                blocked = true,
                error = jsonField(raw, "error"),
            )
        }
        // If the body is non-blank, its first 160 characters become the message; otherwise a fixed
        // "code not confirmed" text is used.
        return AuthAccount(
            ok = false,
            error = if (raw.isNotBlank()) raw.take(160) else "Kod tasdiqlanmadi",
        )
    }

    /**
     * Submit a new listing.
     *
     * This call returns a response in every case (2xx and error codes alike):
     * network failure and a non-2xx are folded into the same typed response.
     */
    suspend fun submitListing(request: SubmitListingRequest): SubmitListingResponse {
        // Unlike the shared errorReason helper, this keeps up to 200 raw characters and prefixes
        // the status code. For example, a 413 whose jsonField result is "too big" gives "HTTP 413:
        // too big".
        val response = runCatching { api.submitListing(request) }.getOrNull()
            ?: return SubmitListingResponse(ok = false, error = "Tarmoq xatosi")
        if (response.isSuccessful) {
            return response.body() ?: SubmitListingResponse(ok = false, error = "Serverdan bo'sh javob keldi")
        }
        // A null error body and a failed read both collapse to "", so the fallback chain below
        // always has a string to work on.
        val raw = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        val serverMsg = jsonField(raw, "error") ?: raw.take(200).ifBlank { "Server sababini bildirmadi" }
        return SubmitListingResponse(ok = false, error = "HTTP ${response.code()}: $serverMsg")
    }

    /** Sends a message to the owner of a dacha. */
    suspend fun messageOwner(dachaId: Int, message: String): GenericResponse =
        api.messageOwner(MessageOwnerRequest(dachaId = dachaId, message = message))

    /** Chat threads for the given user. Returns [] on any failure. */
    suspend fun listChatThreads(tid: Long): List<ChatThread> =
        runCatching { api.getChatThreads(tid) }.getOrNull()?.let {
            // A non-2xx response or a null body both give an empty list, so callers cannot tell
            // "no threads" from a failure.
            if (it.isSuccessful) it.body() else null
        } ?: emptyList()

    /** One chat thread. null on failure. */
    suspend fun getChatThread(tid: Long, dachaId: Int, other: Long): ChatThreadResponse? {
        // A thrown call, a non-2xx response and an empty body all give null.
        val response = runCatching { api.getChatThread(tid, dachaId, other) }.getOrNull() ?: return null
        return if (response.isSuccessful) response.body() else null
    }

    /** Sends a chat message; failures come back as a typed response. */
    suspend fun sendChatMessage(request: com.quadania.app.data.model.SendChatMessageRequest): GenericResponse {
        // Follows the same pattern as submitListing, but the message has no status-code prefix and
        // the raw-body fallback is cut to 160 characters.
        val response = runCatching { api.sendChatMessage(request) }.getOrNull()
            ?: return GenericResponse(ok = false, error = "Tarmoq xatosi")
        if (response.isSuccessful) {
            return response.body() ?: GenericResponse(ok = false, error = "Serverdan bo'sh javob keldi")
        }
        val raw = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        val serverMsg = jsonField(raw, "error") ?: raw.take(160).ifBlank { "Server sababini bildirmadi" }
        return GenericResponse(ok = false, error = serverMsg)
    }

    /** Reports a client-side error to the backend. */
    suspend fun sendClientError(text: String, app: String, device: String, user: String): GenericResponse =
        api.clientError(ClientErrorRequest(text, app, device, user))

    /** Sends a message to the admin through the backend. */
    suspend fun notifyAdmin(message: String): GenericResponse =
        api.notifyAdmin(AdminNotifyRequest(message))

    /** Admin-only: every owner room, or null with an error message. */
    suspend fun ownerRooms(): Pair<List<OwnerRoom>?, String?> {
        // Exactly one side of the pair is non-null. On success the list is returned, with a null
        // body becoming an empty list; on failure a reason string is returned.
        val response = runCatching { api.ownerRooms() }.getOrNull()
            ?: return null to "Tarmoq xatosi"
        if (response.isSuccessful) return (response.body() ?: emptyList()) to null
        val raw = runCatching { response.errorBody()?.string() }.getOrNull()
        // When the error body is null, "" is passed, so the result falls back to "Xatolik".
        return null to (jsonField(raw ?: "", "error") ?: "Xatolik")
    }

    /** Admin-only: messages of one owner room. null on failure. */
    suspend fun ownerRoomMessages(key: String): OwnerRoomMessages? {
        // A thrown call, a non-2xx response or an empty body all give null.
        val response = runCatching { api.ownerRoomMessages(key) }.getOrNull() ?: return null
        return if (response.isSuccessful) response.body() else null
    }

    // ============================================================
    // DachaRepository — barcha API chaqiruvlari markazlashtirilgan
    // ============================================================

    // Dachalar ro'yxati keshi va u yozilgan vaqt

    // ── OWNER ─────────────────────────────────────────────────

    suspend fun ownerRoomMembers(key: String): List<OwnerMember> =
        runCatching { api.ownerRoomMembers(key) }.getOrNull()
            ?.takeIf { it.isSuccessful }?.body() ?: emptyList()

    /** Guruh xonasiga xabar — null qaytarsa natija muvaffaqiyatli. */
    suspend fun ownerRoomSend(key: String, body: OwnerSendRequest): String? {
        // The convention is inverted: null means the message was accepted, and any string is an
        // error to show.
        val resp = runCatching { api.ownerRoomSend(key, body) }.getOrNull()
            ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
        return jsonField(raw, "error") ?: "Yuborib bo'lmadi"
    }

    /** Referralga dacha bog'lab javob — null = muvaffaqiyat. */
    suspend fun ownerReferralReply(id: Int, dachaId: Int): String? {
        // Only dachaId travels in the body; the referral id goes as a separate argument to the API
        // call.
        val resp = runCatching {
            api.ownerReferralReply(id, OwnerReplyRequest(dachaId = dachaId))
        }.getOrNull() ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
        return jsonField(raw, "error") ?: "Xatolik"
    }

    /** Dachani Telegram'ga yuborish — null = muvaffaqiyat. */
    suspend fun dachaTgPost(id: Int): String? {
        val resp = runCatching { api.dachaTgPost(id) }.getOrNull()
            ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        // A 409 is mapped to a fixed hint about linking Telegram before the error body is read, so
        // the server's own text for 409 is ignored.
        if (resp.code() == 409) return "Telegram ulanmagan — Profil orqali ulang"
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
        return jsonField(raw, "error") ?: "Yuborib bo'lmadi"
    }

    /** Yozuv matnini tahrirlash — null = muvaffaqiyat. */
    suspend fun ownerEdit(id: Int, text: String): String? {
        // Uses the same null-on-success convention as ownerRoomSend, with "Xatolik" as the last
        // fallback.
        val resp = runCatching { api.ownerEdit(id, OwnerEditRequest(text)) }.getOrNull()
            ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
        return jsonField(raw, "error") ?: "Xatolik"
    }

    /** Yozuvni o'chirish. */
    suspend fun ownerDelete(id: Int): Boolean =
        runCatching { api.ownerDelete(id) }.getOrNull()?.isSuccessful == true


    /**
     * isSuccessful is evaluated inside runCatching, so both a thrown call and a non-2xx response
     * give false.
     */
    suspend fun ownerReact(id: Int, emoji: String): Boolean =
        runCatching { api.ownerReact(id, OwnerReactRequest(emoji)).isSuccessful }
            .getOrDefault(false)

    // ── Ega Klub / Vakillik ──
    suspend fun ownerClubStatus(): ClubStatus? =
        runCatching { api.ownerClubStatus().takeIf { it.isSuccessful }?.body() }.getOrNull()
    /**
     * Returns null on success; on failure it returns the "error" value from the body, or
     * "Xatolik".
     */
    suspend fun ownerClubRequest(): String? {
        val resp = runCatching { api.ownerClubRequest() }.getOrNull() ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        return jsonField(runCatching { resp.errorBody()?.string() }.getOrNull() ?: "", "error")
            ?: "Xatolik"
    }

    // ── Shaxsiy chat (DM) ──
    suspend fun dmThread(target: DmTarget): OwnerRoomMessages? =
        runCatching { api.dmThread(target.tid, target.dachaId, target.otherTid).takeIf { it.isSuccessful }?.body() }.getOrNull()
    /** Suhbatdoshning ommaviy profili. */
    suspend fun dmProfile(target: DmTarget): DmProfile? =
        runCatching { api.dmProfile(target.tid, target.otherTid).takeIf { it.isSuccessful }?.body() }.getOrNull()
    /** Suhbatdoshni yulduzlar bilan baholash. */
    suspend fun dmRate(target: DmTarget, stars: Int): DmRateResult? =
        runCatching { api.dmRate(DmRateRequest(target.tid, target.otherTid, stars)).takeIf { it.isSuccessful }?.body() }.getOrNull()

    // ── Xona fon media slotlari ──
    suspend fun mediaSlots(): Map<String, String> =
        runCatching { api.mediaSlots().takeIf { it.isSuccessful }?.body() }.getOrNull() ?: emptyMap()


    // ─── DM (shaxsiy) ──────────────────────────────────────────────

    /** DM ga xabar yuborish. Xato bo'lsa satr qaytaradi, muvaffaqiyatda null. */
    suspend fun dmSend(target: DmTarget, body: OwnerSendRequest): String? {
        // Reuses the owner-room send body for direct messages. Text, reply and media fields are
        // copied across unchanged, and target.otherTid becomes the recipient toTid.
        val resp = runCatching {
            api.dmSend(DmSendRequest(
                tid = target.tid, dachaId = target.dachaId, toTid = target.otherTid,
                text = body.text, photoBase64 = body.photoBase64,
                replyTo = body.replyTo,
                voiceBase64 = body.voiceBase64, voiceDur = body.voiceDur,
                videoBase64 = body.videoBase64, videoDur = body.videoDur
            ))
        }.getOrNull() ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull()
        return jsonField(raw ?: "", "error") ?: "Yuborib bo'lmadi"
    }

    /** DM xabarini tahrirlash. Xato bo'lsa satr qaytaradi. */
    suspend fun dmEdit(target: DmTarget, id: Int, text: String): String? {
        val resp = runCatching {
            // Only target.tid is sent with the edit. The conversation's dachaId and otherTid are
            // not part of the request.
            api.dmEdit(id, DmEditRequest(target.tid, text))
        }.getOrNull() ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull()
        return jsonField(raw ?: "", "error") ?: "Xatolik"
    }

    /** DM xabarini o'chirish. Muvaffaqiyatda true. */
    suspend fun dmDelete(target: DmTarget, id: Int): Boolean = runCatching {
        // Both a non-2xx response and a thrown call give false.
        api.dmDelete(id, DmTidRequest(target.tid)).isSuccessful
    }.getOrElse { false }

    /** DM xabariga reaksiya. Muvaffaqiyatda true. */
    suspend fun dmReact(target: DmTarget, id: Int, emoji: String): Boolean = runCatching {
        // Follows the same true-only-on-2xx rule as dmDelete.
        api.dmReact(id, DmReactRequest(target.tid, emoji)).isSuccessful
    }.getOrElse { false }

    /** Xabar ustidan shikoyat. Muvaffaqiyatda true. */
    suspend fun ownerReport(id: Int): Boolean = runCatching {
        // Sends only the message id. The result is true only for a 2xx response.
        api.ownerReport(id).isSuccessful
    }.getOrElse { false }

    /** Nickname ma'lumotini olish. Xato bo'lsa null. */
    suspend fun nickInfo(): NickInfoResponse? = runCatching {
        // The whole block sits inside runCatching, so a thrown call, a non-2xx response and an
        // empty body all give null.
        val resp = api.nickInfo()
        if (resp.isSuccessful) resp.body() else null
    }.getOrNull()

    // Suspending calls that set a nickname, register a push token, search users,
    // book a dacha, submit a booking payment and read a booking's status. Each call
    // turns network or HTTP failures into a fallback value.

    /** Turn an HTTP error body into a readable reason, with safe fallbacks. */
    private fun errorReason(body: String, limit: Int = 160): String =
        jsonField(body, "error") ?: body.take(limit).ifBlank { "Server sababini bildirmadi" }

    suspend fun setNickname(tid: Long, nickname: String): SetNicknameResponse {
        // try/catch on Throwable behaves like runCatching here: any failure of the call returns
        // the network-error response.
        val response = try { api.setNickname(SetNicknameRequest(tid, nickname)) }
        catch (_: Throwable) { return SetNicknameResponse(false, error = "Tarmoq xatosi") }
        if (response.isSuccessful) {
            return response.body()
                ?: SetNicknameResponse(false, error = "Serverdan bo'sh javob keldi")
        }
        val err = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        // errorReason applies the usual chain: jsonField's "error", then the first 160 raw
        // characters, then a fixed message.
        return SetNicknameResponse(false, error = errorReason(err))
    }

    /**
     * The call's result and any exception are discarded, so the caller never learns whether the
     * token was stored.
     */
    suspend fun registerFcmToken(tid: Long, token: String) {
        runCatching { api.registerFcmToken(FcmTokenRequest(tid, token)) }
    }

    suspend fun searchUsers(query: String, tid: Long): List<UserSearchResult> {
        val response = runCatching {
            api.searchUsers(query, tid)
        }.getOrNull() ?: return emptyList()
        // The body is returned only for a 2xx response with a non-null body; every other case
        // falls through to an empty list.
        if (response.isSuccessful) response.body()?.let { return it }
        return emptyList()
    }

    /**
     * Uses a 200-character raw fallback and puts the status code in front of the reason, like
     * submitListing.
     */
    suspend fun bookDacha(dachaId: Int, request: BookDachaRequest): BookDachaResponse {
        val response = try { api.bookDacha(dachaId, request) }
        catch (_: Throwable) {
            return BookDachaResponse(false, error = "Tarmoq xatosi")
        }
        if (response.isSuccessful) {
            return response.body()
                ?: BookDachaResponse(false, error = "Serverdan bo'sh javob keldi")
        }
        val err = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        // Include the HTTP status code with the reason.
        return BookDachaResponse(
            ok = false,
            error   = "HTTP ${response.code()}: ${errorReason(err, 200)}"
        )
    }

    suspend fun submitBookingPayment(
        bookingId: Int,
        request: BookingPaymentRequest
    ): BookingPaymentResponse {
        // A thrown call returns at once with the network-error message.
        val response = runCatching {
            api.submitBookingPayment(bookingId, request)
        }.getOrNull() ?: return BookingPaymentResponse(false, error = "Tarmoq xatosi")
        if (response.isSuccessful) {
            return response.body()
                ?: BookingPaymentResponse(false, error = "Serverdan bo'sh javob keldi")
        }
        val err = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        // Unlike bookDacha, there is no status-code prefix and the raw fallback is limited to 160
        // characters.
        return BookingPaymentResponse(false, error = errorReason(err))
    }

    suspend fun getBookingStatus(bookingId: Int): BookingStatusResponse? {
        // A thrown call, a non-2xx response and an empty body all give null.
        val response = runCatching { api.getBookingStatus(bookingId) }.getOrNull() ?: return null
        return if (response.isSuccessful) response.body() else null
    }

    // Remote calls that sync the account, fetch and change dachas and favorites,
    // verify an owner and send chat messages, each delegating to the API service.

    suspend fun syncAccount(userId: Long): SyncResponse? = runCatching {
        // Returns a value only when the response is 2xx, the body is present and ok is true. A
        // server reply with ok=false is therefore indistinguishable from a network failure.
        api.syncAccount(userId).takeIf { it.isSuccessful }?.body()
            ?.takeIf { it.ok }
    }.getOrNull()

    suspend fun telegramLinkToken(): String? = runCatching {
        // null covers every failure case and also a successful body whose token is null.
        api.telegramLinkToken().takeIf { it.isSuccessful }?.body()
            ?.takeIf { it.ok }
            ?.token
    }.getOrNull()

    suspend fun toggleFavoriteRemote(userId: Long, dachaId: Int, favorite: Boolean) {
        // Fire-and-forget: the response and any exception are dropped, so the server may disagree
        // with whatever the caller shows locally.
        runCatching {
            api.toggleFavoriteRemote(FavoriteToggleRequest(userId, dachaId, favorite))
        }
    }

    /**
     * Unlike listDachalar, this neither cleans locations nor caches, and any failure gives an
     * empty list.
     */
    suspend fun userDachalar(userId: Long): List<Dacha> = runCatching {
        val response = api.userDachalar(userId)
        if (response.isSuccessful) {
            response.body() ?: emptyList()
        } else emptyList()
    }.getOrDefault(emptyList())

    suspend fun pingDachaView(dachaId: Int) {
        // Any exception is swallowed, so a failed view ping never interrupts the caller.
        runCatching {
            api.pingDachaView(dachaId)
        }
    }

    suspend fun editDacha(dachaId: Int, request: EditDachaRequest): EditDachaResponse {
        // A thrown call yields the network-error response before any status check.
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
            // Reads the error body once, mapping a failed read to "", before running the usual
            // error-reason chain.
            val rawBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
            val serverError = jsonField(rawBody, "error")
                ?: rawBody.take(160).ifBlank { "Server sababini bildirmadi" }
            EditDachaResponse(
                ok = false,
                error = serverError,
            )
        }
    }

    /**
     * The safe call plus == true turns a null body, ok=false, a non-2xx response and an exception
     * all into false.
     */
    suspend fun verifyOwner(phone: String, ism: String): Boolean = runCatching {
        api.verifyOwner(VerifyOwnerRequest(phone, ism))
            .takeIf { it.isSuccessful }
            ?.body()
            ?.ok == true
    }.getOrDefault(false)

    suspend fun chat(message: String): ChatResponse {
        // No runCatching here, so network and HTTP-layer exceptions reach the caller directly.
        return api.chat(ChatRequest(message))
    }

    // ---- Day prices. A failed call returns an empty/neutral result
    // so the screen falls back cleanly. ----

    suspend fun getDayPrices(dachaId: Int): List<DayPrice> {
        // Only the prices field of the body is used. A thrown call, a non-2xx response, a null
        // body or null prices all give an empty list.
        val r = runCatching { api.getDayPrices(dachaId) }.getOrNull() ?: return emptyList()
        return if (r.isSuccessful) r.body()?.prices ?: emptyList() else emptyList()
    }

    suspend fun setDayPrices(dachaId: Int, ownerUserId: Long, edits: List<DayPriceEdit>): DayPricesResponse {
        // The owner's user id travels in the request body next to the list of day edits.
        val r = runCatching { api.setDayPrices(dachaId, SetDayPricesRequest(ownerUserId, edits)) }.getOrNull()
            ?: return DayPricesResponse(ok = false, error = "Tarmoq xatosi")
        // Surface the server's reason instead of a generic failure. The error
        // body is JSON whose "error" field holds the reason.
        return if (r.isSuccessful) {
            // A 2xx response with an empty body is reported as a failure, not as success.
            r.body() ?: DayPricesResponse(ok = false, error = "Serverdan bo'sh javob keldi")
        } else {
            val raw = runCatching { r.errorBody()?.string() }.getOrNull().orEmpty()
            val reason = jsonField(raw, "error") ?: raw.take(160).ifBlank { "Server sababini bildirmadi" }
            DayPricesResponse(ok = false, error = reason)
        }
    }

    /** Bookings of one listing; empty on failure. */
    suspend fun listingBookings(dachaId: Int): List<OwnerBooking> {
        // A thrown call, a non-2xx response or a null body all give an empty list.
        val r = runCatching { api.getDachaBookings(dachaId) }.getOrNull() ?: return emptyList()
        return if (r.isSuccessful) r.body() ?: emptyList() else emptyList()
    }

    /** URL of a listing photo by its file id. */
    fun photoUrl(fileId: String): String = ApiClient.photoUrl(fileId)

    /** Removes one photo of a listing. Returns the updated id list, or
     * null on any failure. */
    suspend fun deletePhoto(dachaId: Int, ownerId: Long, fileId: String): List<String>? {
        // Succeeds only when the response is 2xx and the body's ok is true. Even then, the
        // returned list is null if the body carries no photos.
        val r = runCatching { api.deleteDachaPhoto(dachaId, PhotoDeleteRequest(ownerId, fileId)) }.getOrNull()
            ?: return null
        return if (r.isSuccessful && r.body()?.ok == true) r.body()?.photos else null
    }

    /** Sets the order of a listing's photos. Returns the re-ordered ids,
     * or null on failure. */
    suspend fun reorderPhotos(dachaId: Int, ownerId: Long, order: List<String>): List<String>? {
        // Uses the same success rule as deletePhoto: a 2xx status and ok == true are both required
        // before photos is returned.
        val r = runCatching { api.reorderDachaPhotos(dachaId, PhotoReorderRequest(ownerId, order)) }.getOrNull()
            ?: return null
        return if (r.isSuccessful && r.body()?.ok == true) r.body()?.photos else null
    }

    /** Outcome of requesting a confirmation code. [delivered] tells whether the
     * code was sent; [deliveredVia] names the channel that delivered it. */
    data class CodeRequestResult(
        val delivered: Boolean,
        val code: String? = null,
        val testMode: Boolean = false,
        val error: String? = null,
        val notRegistered: Boolean = false,
        val alreadyRegistered: Boolean = false,
        val deliveredVia: String? = null,
    )
}

/**
 * This is the cache lifetime for listDachalar, 45 000 ms (45 seconds), measured from the moment
 * the fetch started.
 */
private const val DACHALAR_TTL_MS = 45_000L
