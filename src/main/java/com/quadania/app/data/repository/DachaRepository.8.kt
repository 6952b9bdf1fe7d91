package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.DayPrice
import com.quadania.app.data.model.DayPriceEdit
import com.quadania.app.data.model.DayPricesResponse
import com.quadania.app.data.model.OwnerBooking
import com.quadania.app.data.model.PhotoDeleteRequest
import com.quadania.app.data.model.PhotoReorderRequest
import com.quadania.app.data.model.PhotosResponse
import com.quadania.app.data.model.SetDayPricesRequest

class DachaRepository(private val api: ApiService = ApiClient.api) {

    // ---- Day prices. A failed call returns an empty/neutral result
    // so the screen falls back cleanly. ----

    suspend fun getDayPrices(dachaId: Int): List<DayPrice> {
        // Exceptions, HTTP errors and a missing body all give an empty list, so callers cannot
        // tell a failure from a dacha with no prices.
        val r = runCatching { api.getDayPrices(dachaId) }.getOrNull() ?: return emptyList()
        return if (r.isSuccessful) r.body()?.prices ?: emptyList() else emptyList()
    }

    suspend fun setDayPrices(dachaId: Int, ownerUserId: Long, edits: List<DayPriceEdit>): DayPricesResponse {
        // A thrown call becomes ok = false with a fixed network message, never an exception.
        val r = runCatching { api.setDayPrices(dachaId, SetDayPricesRequest(ownerUserId, edits)) }.getOrNull()
            ?: return DayPricesResponse(ok = false, error = "Tarmoq xatosi")
        // Surface the server's reason instead of a generic failure. The error
        // body is JSON whose "error" field holds the reason.
        return if (r.isSuccessful) {
            r.body() ?: DayPricesResponse(ok = false, error = "Serverdan bo'sh javob keldi")
        } else {
            // The error body is read inside runCatching so a read failure cannot throw. An absent
            // body becomes "", which lets the fallbacks below apply.
            val raw = runCatching { r.errorBody()?.string() }.getOrNull().orEmpty()
            // If no "error" field is found, up to 160 characters of the raw body are shown. A
            // blank body gets a fixed message.
            val reason = jsonField(raw, "error") ?: raw.take(160).ifBlank { "Server sababini bildirmadi" }
            DayPricesResponse(ok = false, error = reason)
        }
    }

    /** Bookings of one listing; empty on failure. */
    suspend fun listingBookings(dachaId: Int): List<OwnerBooking> {
        val r = runCatching { api.getDachaBookings(dachaId) }.getOrNull() ?: return emptyList()
        return if (r.isSuccessful) r.body() ?: emptyList() else emptyList()
    }

    /** URL of a listing photo by its file id. */
    fun photoUrl(fileId: String): String = ApiClient.photoUrl(fileId)

    /** Removes one photo of a listing. Returns the updated id list, or
     * null on any failure. */
    suspend fun deletePhoto(dachaId: Int, ownerId: Long, fileId: String): List<String>? {
        val r = runCatching { api.deleteDachaPhoto(dachaId, PhotoDeleteRequest(ownerId, fileId)) }.getOrNull()
            ?: return null
        // Both an HTTP success and ok == true are required. A null body or ok false yields null.
        return if (r.isSuccessful && r.body()?.ok == true) r.body()?.photos else null
    }

    /** Sets the order of a listing's photos. Returns the re-ordered ids,
     * or null on failure. */
    suspend fun reorderPhotos(dachaId: Int, ownerId: Long, order: List<String>): List<String>? {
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

    /** Shared in-memory cache of the listing list. */
    private companion object {
        @Volatile var cacheList: List<Dacha>? = null
        @Volatile var cacheAt: Long = 0L
    }
}
