package com.quadania.app.util

import android.content.Context
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Фоновый (fire-and-forget) отчёт об ошибках на сервер — без диалога.
 * С троттлингом по tag — чтобы не слать одинаковые события из цикла/поллинга.
 */
object ErrorReporter {
    private lateinit var app: Context
    private val last = ConcurrentHashMap<String, Long>()
    /**
     * SupervisorJob keeps one failed send from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(ctx: Context) { app = ctx.applicationContext }

    fun report(tag: String, e: Throwable?, extra: String = "") {
        // Calls made before init are dropped.
        if (!::app.isInitialized) return
        // Обрыв сети и отмена корутин — не отчитываемся.
        if (e is java.io.IOException || e is kotlinx.coroutines.CancellationException) return
        val now = System.currentTimeMillis()
        if (now - (last[tag] ?: 0L) < 300_000L) return // не чаще раза в 5 мин на tag
        // The timestamp is stored before sending, so a failed send still mutes this tag for five
        // minutes.
        last[tag] = now
        scope.launch {
            try {
                val store = LocalStore.get(app)
                // The sender is the phone, else the user id, else "-".
                val who = store.accountPhone ?: store.accountUserId?.toString() ?: "-"
                val ver = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "?"
                val dev = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE}"
                // Only the first 12 trace lines are kept, and the whole message is cut to 2400
                // chars below.
                val trace = e?.let { android.util.Log.getStackTraceString(it).lines().take(12).joinToString("\n") }.orEmpty()
                val msg = "[$tag] ${e ?: "xato"}" + (if (extra.isNotBlank()) "\n$extra" else "") +
                    "\n$trace"
                DachaRepository().sendClientError(msg.take(2400), "Android $ver", dev, who)
            } catch (_: Throwable) { /* логирование не должно ронять само себя */ }
        }
    }
}
