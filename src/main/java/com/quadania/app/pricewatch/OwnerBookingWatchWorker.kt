/*
 * Runs in the background for an owner account: fetches the owner's listings, reads each listing's
 * bookings and posts a notification for each booking key not seen before. Keys have the form
 * "listingId:bookingId" and persist in LocalStore between runs. Without a baseline, bookings are
 * only recorded, not announced.
 */
package com.quadania.app.pricewatch

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.NotificationHelper

/**
 * Ega e'lonlariga kelgan bronlarni tekshiradi va baseline mavjud bo'lsa,
 * har bir yangi bron uchun tizim bildirishnomasi chiqaradi.
 */
class OwnerBookingWatchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val store = LocalStore.get(applicationContext)
        val userId = store.accountUserId ?: return Result.success()
        // Non-owners get success rather than failure, so WorkManager does not retry the job for
        // them.
        if (store.accountRole != "owner" && !store.isOwnerVerified()) return Result.success()

        val repository = DachaRepository()
        val listings = try {
            // userDachalar turns every failure into an empty list, so the call is made here directly.
            ApiClient.service.userDachalar(userId).let { if (it.isSuccessful) it.body().orEmpty() else throw java.io.IOException("HTTP ${it.code()}") }
        } catch (_: Exception) {
            // A network or HTTP error asks WorkManager to retry later and leaves the stored seen
            // set untouched.
            return Result.retry()
        }

        val isBaseline = store.hasOwnerBookingBaseline()
        val seen = store.getSeenOwnerBookings().toMutableSet()
        listings.forEach { listing ->
            val bookings = repository.listingBookings(listing.id)
            bookings.forEach { booking ->
                if (seen.add("${listing.id}:${booking.id}") && isBaseline) {
                    NotificationHelper.notify(
                        applicationContext,
                        "Yangi bron: ${listing.name}",
                        "${booking.guestName?.takeIf { it.isNotBlank() } ?: "Mehmon"}" +
                            ", " + (booking.checkin ?: "?") + " — " + (booking.checkout ?: "?") +
                            (booking.guests?.let { ", $it kishi" } ?: ""),
                    )
                }
            }
        }
        // The set is saved once, after all listings are checked, so everything collected in this
        // run counts as seen next time.
        store.setSeenOwnerBookings(seen)
        return Result.success()
    }
}
