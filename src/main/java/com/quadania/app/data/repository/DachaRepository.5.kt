package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.DmEditRequest
import com.quadania.app.data.model.DmReactRequest
import com.quadania.app.data.model.DmSendRequest
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.DmTidRequest
import com.quadania.app.data.model.NickInfoResponse
import com.quadania.app.data.model.OwnerSendRequest

/**
 * Turns ApiService calls into plain return values: thrown exceptions and non-2xx responses become
 * an error string, false or null, so callers need no try/catch.
 */
class DachaRepository(private val api: ApiService) {

    private companion object {
        @Volatile var cacheList: List<Dacha>? = null
        @Volatile var cacheAt: Long = 0L
    }

    // ─── DM (shaxsiy) ──────────────────────────────────────────────

    /** DM ga xabar yuborish. Xato bo'lsa satr qaytaradi, muvaffaqiyatda null. */
    suspend fun dmSend(t: DmTarget, b: OwnerSendRequest): String? {
        // Only a thrown exception lands here. An HTTP error status still returns a response and is
        // handled below.
        val resp = runCatching {
            api.dmSend(DmSendRequest(
                callerTid = t.tid, targetDacha = t.dachaId, targetUser = t.otherTid,
                text = b.text, photoBase64 = b.photoBase64,
                replyTo = b.replyTo,
                voiceBase64 = b.voiceBase64, voiceDur = b.voiceDur,
                videoBase64 = b.videoBase64, videoDur = b.videoDur
            ))
        }.getOrNull() ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        // Reading the error body can throw too. Any failure, or a missing "error" field, falls
        // back to the generic message.
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull()
        return jsonField(raw ?: "", "error") ?: "Yuborib bo'lmadi"
    }

    /** DM xabarini tahrirlash. Xato bo'lsa satr qaytaradi. */
    suspend fun dmEdit(t: DmTarget, id: Int, text: String): String? {
        val resp = runCatching {
            api.dmEdit(id, DmEditRequest(t.tid, text))
        }.getOrNull() ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull()
        return jsonField(raw ?: "", "error") ?: "Xatolik"
    }

    /** DM xabarini o'chirish. Muvaffaqiyatda true. */
    suspend fun dmDelete(t: DmTarget, id: Int): Boolean = runCatching {
        // False covers both a network failure and a server rejection, so callers cannot tell them
        // apart.
        api.dmDelete(id, DmTidRequest(t.tid)).isSuccessful
    }.getOrElse { false }

    /** DM xabariga reaksiya. Muvaffaqiyatda true. */
    suspend fun dmReact(t: DmTarget, id: Int, emoji: String): Boolean = runCatching {
        api.dmReact(id, DmReactRequest(t.tid, emoji)).isSuccessful
    }.getOrElse { false }

    /** Xabar ustidan shikoyat. Muvaffaqiyatda true. */
    suspend fun ownerReport(id: Int): Boolean = runCatching {
        api.ownerReport(id).isSuccessful
    }.getOrElse { false }

    /** Nickname ma'lumotini olish. Xato bo'lsa null. */
    suspend fun nickInfo(): NickInfoResponse? = runCatching {
        val resp = api.nickInfo()
        // A successful response with an empty body also yields null.
        if (resp.isSuccessful) resp.body() else null
    }.getOrNull()
}
