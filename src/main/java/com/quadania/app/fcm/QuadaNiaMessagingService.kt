package com.quadania.app.fcm

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.components.uzNew
import com.quadania.app.util.NotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging xizmati.
 * Backend yuboradigan xabar turlari (type field orqali):
 *   • club_msg        — Klub chatida yangi xabar
 *   • suhbat_message  — Shaxsiy suhbat xabari
 *   • review_request  — Dam olingandan keyin sharh so'rash
 */
class QuadaNiaMessagingService : FirebaseMessagingService() {

    // ── FCM token yangilanganda ───────────────────────────────────────────────

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val store = LocalStore.get(applicationContext)
        // Saved even when no user is signed in; the server only learns of it here if accountUserId
        // is set.
        store.fcmToken = token

        // Agar foydalanuvchi allaqachon kirgan bo'lsa, serverga ham yuboramiz
        val userId = store.accountUserId
        if (userId != null) {
            // Fire-and-forget on IO; nothing in this service cancels this scope.
            CoroutineScope(Dispatchers.IO).launch {
                DachaRepository().registerFcmToken(userId, token)
            }
        }
    }

    // ── Xabar kelganda ───────────────────────────────────────────────────────

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Backend "data" payloadini yuboradi: { type, dacha_id, title, body }
        val data: Map<String, String> = message.data
        // Messages without a type are dropped silently, so no notification is shown.
        val type   = data["type"] ?: return
        // Default title applies only when title is absent; uzNew runs on fallbacks too.
        val title  = (data["title"] ?: "Dacha Bot").uzNew()
        val body   = (data["body"] ?: "").uzNew()

        when (type) {
            "club_msg", "suhbat_message" -> {
                // Both chat types share one notification path with isChat set.
                NotificationHelper.notify(
                    context    = applicationContext,
                    title      = title,
                    body       = body,
                    isChat     = true,
                )
            }
            "review_request" -> {
                // A missing or non-numeric dacha_id is passed as null instead of failing.
                NotificationHelper.notify(
                    context    = applicationContext,
                    title      = title,
                    body       = body,
                    dachaId    = data["dacha_id"]?.toIntOrNull(),
                    showRating = true,
                )
            }
            else -> {
                // Noma'lum tur — oddiy bildirishnoma sifatida
                NotificationHelper.notify(
                    context = applicationContext,
                    title   = title,
                    body    = body,
                )
            }
        }
    }
}
