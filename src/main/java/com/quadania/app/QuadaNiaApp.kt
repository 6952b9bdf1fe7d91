package com.quadania.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.quadania.app.data.local.LocalStore

// ImageLoaderFactory: rasmlar uchun xotira+disk kesh
class QuadaNiaApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Alarms do not survive a restart of the app's process: arm the check-in reminders again.
        LocalStore.get(this).syncCheckInReminders()
        com.quadania.app.util.Money.init(this)
        com.quadania.app.i18n.AutoTr.init(this)
        com.quadania.app.util.ErrorReporter.init(this)
        // yashirin crash-log: oxirgi xato va stack'ning 40 qatori faylga yoziladi, so'ng standart handler chaqiriladi
        val appCtx = this
        // The previous handler is kept before being replaced so the crash still reaches it after
        // the file is written.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                // A failing write is swallowed so it cannot hide the original exception from the
                // default handler.
                java.io.File(appCtx.filesDir, "last_crash.txt").writeText(
                    "XATO: ${e}\nSabab: ${e.cause}\nThread: ${thread.name}\n" +
                        "--- boshi ---\n${android.util.Log.getStackTraceString(e).lines().take(40).joinToString("\n")}"
                )
            }
            defaultHandler?.uncaughtException(thread, e)
        }
    }

    /**
     * Images use up to 25% of app memory and 100 MiB on disk. Server cache headers are ignored, so
     * cached images are reused regardless of them.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.25).build() }
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("dacha_images"))
                .maxSizeBytes(100L * 1024 * 1024)
                .build()
        }
        .crossfade(true)
        .respectCacheHeaders(false)
        .build()
}
