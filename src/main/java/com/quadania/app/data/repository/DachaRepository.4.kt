package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.ClubStatus
import com.quadania.app.data.model.DmProfile
import com.quadania.app.data.model.DmRateRequest
import com.quadania.app.data.model.DmRateResult
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerReactRequest
import com.quadania.app.data.model.OwnerRoomMessages

/**
 * Every call turns thrown errors and non-2xx responses into null, false or an empty map, so
 * callers never catch exceptions.
 */
class DachaRepository(private val api: ApiService) {
    suspend fun ownerReact(id: Int, emoji: String): Boolean =
        runCatching { api.ownerReact(id, OwnerReactRequest(emoji)).isSuccessful }
            .getOrDefault(false)

    // ── Ega Klub / Vakillik ──
    suspend fun ownerClubStatus(): ClubStatus? =
        runCatching { api.ownerClubStatus().takeIf { it.isSuccessful }?.body() }.getOrNull()
    /**
     * Inverted result: null means the request succeeded, and a non-null string is the error
     * message to show.
     */
    suspend fun ownerClubRequest(): String? {
        val e = runCatching { api.ownerClubRequest() }.getOrNull() ?: return "Tarmoq xatosi"
        if (e.isSuccessful) return null
        // The message is the "error" field of the error body. An unreadable body is passed as an
        // empty string, and "Xatolik" is used when jsonField yields null.
        return jsonField(runCatching { e.errorBody()?.string() }.getOrNull() ?: "", "error")
            ?: "Xatolik"
    }

    // ── Shaxsiy chat (DM) ──
    suspend fun dmThread(t: DmTarget): OwnerRoomMessages? =
        runCatching { api.dmThread(t.tid, t.dachaId, t.otherTid).takeIf { it.isSuccessful }?.body() }.getOrNull()
    /** Suhbatdoshning ommaviy profili. */
    suspend fun dmProfile(t: DmTarget): DmProfile? =
        runCatching { api.dmProfile(t.tid, t.otherTid).takeIf { it.isSuccessful }?.body() }.getOrNull()
    /** Suhbatdoshni yulduzlar bilan baholash. */
    suspend fun dmRate(t: DmTarget, stars: Int): DmRateResult? =
        runCatching { api.dmRate(DmRateRequest(t.tid, t.otherTid, stars)).takeIf { it.isSuccessful }?.body() }.getOrNull()

    // ── Xona fon media slotlari ──
    suspend fun mediaSlots(): Map<String, String> =
        runCatching { api.mediaSlots().takeIf { it.isSuccessful }?.body() }.getOrNull() ?: emptyMap()
}
