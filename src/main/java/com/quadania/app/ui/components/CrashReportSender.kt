package com.quadania.app.ui.components

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import java.io.File

/**
 * Oldingi ishga tushirishda saqlangan crash faylini serverga yuboradi. Bu jim
 * compose effekti: hech narsa ko'rsatmaydi, faqat crash faylini yuboradi va
 * muvaffaqiyatli yuborilgach o'chiradi.
 */
@Composable
fun CrashReportSender() {
    val context = LocalContext.current
    // Keyed on Unit, so this runs once each time the composable enters composition.
    LaunchedEffect(Unit) {
        val file = File(context.filesDir, "last_crash.txt")
        val trace = runCatching { if (file.exists()) file.readText() else null }.getOrNull()
        // A missing, unreadable or blank file sends nothing.
        if (trace.isNullOrBlank()) return@LaunchedEffect

        // Akkaunt identifikatori: telefon raqami, bo'lmasa user id.
        val phone = runCatching {
            val store = LocalStore.get(context)
            store.accountPhone ?: store.accountUserId?.toString()
        }.getOrNull() ?: "-"

        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"

        // Faqat yetib kelganda o'chiramiz — yo'lda uzilsa keyingi safar qayta urinamiz.
        runCatching {
            DachaRepository().sendClientError(
                text = trace.take(2400),
                app = "Android $appVersion",
                device = device,
                user = phone
            )
            // Reached only if sending did not throw, so a failed send keeps the file for the next
            // launch.
            file.delete()
        }
    }
}
