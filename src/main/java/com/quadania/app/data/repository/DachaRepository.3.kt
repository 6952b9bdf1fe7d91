package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.OwnerEditRequest
import com.quadania.app.data.model.OwnerMember
import com.quadania.app.data.model.OwnerReplyRequest
import com.quadania.app.data.model.OwnerSendRequest

// ============================================================
// DachaRepository — barcha API chaqiruvlari markazlashtirilgan
// ============================================================
class DachaRepository(private val api: ApiService) {

    // Dachalar ro'yxati keshi va u yozilgan vaqt
    private companion object {
        @Volatile
        var cacheList: List<Dacha>? = null

        @Volatile
        var cacheAt: Long = 0L
    }

    // ── OWNER ─────────────────────────────────────────────────

    suspend fun ownerRoomMembers(key: String): List<OwnerMember> =
        runCatching { api.ownerRoomMembers(key) }.getOrNull()
            ?.takeIf { it.isSuccessful }?.body() ?: emptyList()

    /** Guruh xonasiga xabar — null qaytarsa natija muvaffaqiyatli. */
    suspend fun ownerRoomSend(key: String, body: OwnerSendRequest): String? {
        // Only thrown exceptions map to the network message; a non-2xx reply still arrives as a
        // response and is handled below.
        val resp = runCatching { api.ownerRoomSend(key, body) }.getOrNull()
            ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        // A missing or unreadable error body becomes an empty string, so the fallback text below
        // still applies.
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
        // The fallback is used when no "error" field is extracted from the body.
        return jsonField(raw, "error") ?: "Yuborib bo'lmadi"
    }

    /** Referralga dacha bog'lab javob — null = muvaffaqiyat. */
    suspend fun ownerReferralReply(id: Int, dachaId: Int): String? {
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
        // The 409 check comes before the error body is read, so for this status the fixed
        // reconnect hint is always returned and any server message is ignored.
        if (resp.code() == 409) return "Telegram ulanmagan — Profil orqali ulang"
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
        return jsonField(raw, "error") ?: "Yuborib bo'lmadi"
    }

    /** Yozuv matnini tahrirlash — null = muvaffaqiyat. */
    suspend fun ownerEdit(id: Int, text: String): String? {
        val resp = runCatching { api.ownerEdit(id, OwnerEditRequest(text)) }.getOrNull()
            ?: return "Tarmoq xatosi"
        if (resp.isSuccessful) return null
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
        return jsonField(raw, "error") ?: "Xatolik"
    }

    /** Yozuvni o'chirish. */
    suspend fun ownerDelete(id: Int): Boolean =
        runCatching { api.ownerDelete(id) }.getOrNull()?.isSuccessful == true

}
