/*
 * Runs as a periodic background job that compares each favourite dacha's current price with the
 * last price stored for its id, and posts a notification when the price has fallen. doWork reads
 * the alert setting and the favourites from LocalStore. It then fetches the dacha list, updates an
 * in-memory price map and writes that map back once at the end. schedule enqueues this job and the
 * owner-bookings job, each under its own unique name.
 */
package com.quadania.app.pricewatch

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.NotificationHelper
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Sevimli dachalar narxini fon ishida tekshiradi: joriy narxni oxirgi ko'rilgan
 * narx bilan taqqoslaydi va narx tushgan bo'lsa xabar beradi.
 */
class PriceWatchWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * The early exits return success rather than failure, so a disabled setting or an empty
     * favourites list just ends this run and waits for the next period.
     */
    override suspend fun doWork(): Result {
        val store = LocalStore.get(applicationContext)
        if (!store.isPriceAlertsEnabled) return Result.success()
        val favorites = store.getFavoriteIds()
        if (favorites.isEmpty()) return Result.success()

        // A failed fetch returns retry, so WorkManager reruns the job with backoff, and the stored
        // prices stay untouched.
        val dachalar = try {
            DachaRepository().listDachalar(force = true)
        } catch (_: Exception) {
            return Result.retry()
        }

        // A mutable copy of the stored map is updated in place, and entries for dachas that are no
        // longer favourites are kept.
        val known = store.getKnownPrices().toMutableMap()
        // US grouping inserts commas, so 450000 is formatted as "450,000".
        val formatter = NumberFormat.getInstance(Locale.US)

        for (d in dachalar) {
            if (d.id !in favorites) continue
            val current = d.effectivePrice
            // A non-positive price is skipped, so it is neither compared nor stored as the
            // reference.
            if (current <= 0) continue
            val previous = known[d.id]
            // Birinchi marta (previous null) signal qoldirmaymiz, faqat referens yozamiz.
            if (previous != null && current < previous) {
                // For example, if the previous price was 500000 and the current one is 450000, the
                // body starts with "500,000 → 450,000 so'm."
                val title = "Narx tushdi: ${d.name}"
                val body = "${formatter.format(previous)} → ${formatter.format(current)} so'm. " +
                    "Sevimli dachangiz arzonlashdi, band qilib qo'yishga shoshiling!"
                NotificationHelper.notify(applicationContext, title, body)
            }
            // The reference is overwritten on every run, including rises. After 500000 rises to
            // 550000, a later 520000 counts as a drop.
            known[d.id] = current
        }
        // Saved only after the whole loop, so an exception inside the loop leaves the old map in
        // storage.
        store.setKnownPrices(known)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "quadania_price_watch"
        private const val OWNER_WORK_NAME = "quadania_owner_bookings"

        /**
         * The KEEP policy leaves an already-enqueued job with the same name as it is, so calling
         * this repeatedly does not restart its period.
         */
        fun schedule(context: Context) {
            // Runs every 6 hours, and only while a network connection is available.
            val request = PeriodicWorkRequest.Builder(
                PriceWatchWorker::class.java, 6, TimeUnit.HOURS
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )

            // Egalar uchun yangi bronlarni har 30 daqiqada tekshiruvchi fon ishi.
            val ownerRequest = PeriodicWorkRequest.Builder(
                OwnerBookingWatchWorker::class.java, 30, TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // The owner job runs independently of the price job on a 30-minute period, with the
            // same network constraint.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                OWNER_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                ownerRequest
            )
        }
    }
}
