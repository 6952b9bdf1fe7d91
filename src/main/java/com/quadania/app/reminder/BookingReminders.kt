/*
 * Schedules or cancels a one-shot alarm that broadcasts to CheckInReminderReceiver at 18:00 on the
 * day before a booking's check-in. Both methods build the PendingIntent from the same receiver
 * class and the same request code, the hash of the booking id. This lets a cancel, or a repeat
 * schedule, match the alarm set earlier.
 */
package com.quadania.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.util.DateUtils
import java.util.Calendar

/**
 * Bron qilingan dachaga borish (check-in) kunidan BIR KUN OLDIN eslatma
 * jadvallaydi. Eslatma aynan mijoz bronidagi sanaga bog'langan — "ertaga" shu.
 */
object BookingReminders {

    private const val REMINDER_HOUR = 18 // bir kun oldin soat 18:00 da ogohlantiramiz

    fun scheduleCheckInReminder(context: Context, booking: BookingRequest) {
        // If the check-in date cannot be parsed, no reminder is scheduled.
        val checkIn = DateUtils.parse(booking.checkIn) ?: return
        // The clone leaves the parsed Calendar unchanged. Stepping back one date crosses month
        // boundaries, so a check-in on the 1st fires on the last day of the previous month at
        // 18:00.
        val fire = (checkIn.clone() as Calendar).apply {
            add(Calendar.DATE, -1)
            set(Calendar.HOUR_OF_DAY, REMINDER_HOUR)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // O'tib ketgan vaqt uchun eslatma kerak emas.
        if (fire.timeInMillis <= System.currentTimeMillis()) return

        val intent = Intent(context, CheckInReminderReceiver::class.java).apply {
            putExtra(CheckInReminderReceiver.EXTRA_DACHA_NAME, booking.dachaName)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // FLAG_UPDATE_CURRENT refreshes the extras on a matching PendingIntent, and setting an
        // alarm with an equal PendingIntent replaces the earlier alarm.
        val pi = PendingIntent.getBroadcast(context, booking.id.hashCode(), intent, flags)

        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // set is inexact on newer Android versions, so the reminder may arrive after 18:00, and
        // any exception is swallowed.
        runCatching { am.set(AlarmManager.RTC_WAKEUP, fire.timeInMillis, pi) }
    }

    /** Bron bekor qilinganda eslatmani o'chiramiz. */
    fun cancelCheckInReminder(context: Context, booking: BookingRequest) {
        // Intent matching ignores extras, so this intent without the name still matches the one
        // that was scheduled.
        val intent = Intent(context, CheckInReminderReceiver::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pi = PendingIntent.getBroadcast(context, booking.id.hashCode(), intent, flags)
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { am.cancel(pi) }
    }
}
