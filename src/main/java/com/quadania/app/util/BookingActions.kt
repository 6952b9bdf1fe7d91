/*
 * Launches system intents for a booking. One is an all-day calendar insert built from the parsed
 * check-in and check-out times. The other is a plain-text share that the user sends through the
 * app chooser.
 */
package com.quadania.app.util

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.widget.Toast
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.ui.components.uzNew

object BookingActions {

    /** Bronni qurilma kalendariga qo'shadi. */
    fun addToCalendar(context: Context, b: BookingRequest) {
        // Both dates must parse. If either is null, the method returns without opening anything or
        // telling the user.
        val start = DateUtils.parse(b.checkIn)?.timeInMillis
        val end = DateUtils.parse(b.checkOut)?.timeInMillis
        if (start == null || end == null) return
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
            putExtra(CalendarContract.Events.TITLE, "Dacha: ${b.dachaName}")
            putExtra(CalendarContract.Events.DESCRIPTION,
                "Dacha Bot broni. Mehmonlar: ${b.guests}, jami: ${b.totalPrice} so'm")
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
            putExtra(CalendarContract.Events.ALL_DAY, true)
        }
        // Catches the failure when no app handles the event insert intent, and shows a short toast
        // instead.
        try { context.startActivity(intent) } catch (_: Exception) {
            Toast.makeText(context, "Kalendar ilovasi topilmadi", Toast.LENGTH_SHORT).show()
        }
    }

    /** Bron ma'lumotini matn sifatida ulashadi. */
    fun share(context: Context, b: BookingRequest, lat: Double? = null, lng: Double? = null) {
        val sb = StringBuilder()
        sb.append("🏡 ${b.dachaName}\n")
        sb.append("📅 ${b.checkIn} → ${b.checkOut} (${b.nights} kecha)\n")
        sb.append("👥 ${b.guests} kishi\n")
        sb.append("💰 ${b.totalPrice} so'm")
        // The map link is appended only when both coordinates are given, with longitude before
        // latitude in the pt parameter.
        if (lat != null && lng != null) sb.append("\n📍 https://yandex.uz/maps/?pt=$lng,$lat&z=16")
        val text = sb.toString()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The assembled text passes through uzNew before it goes into the intent.
            putExtra(Intent.EXTRA_TEXT, uzNew(text))
        }
        // Wrapped in a chooser, so the user picks the target app each time.
        context.startActivity(Intent.createChooser(intent, "Bronni ulashish"))
    }
}
