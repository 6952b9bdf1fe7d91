/*
 * Shows the "check-in is tomorrow" notification when the alarm set by BookingReminders fires,
 * using the dacha name carried in the intent.
 */
package com.quadania.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quadania.app.util.NotificationHelper

/** Jadvallangan vaqtda ishga tushadi va "ertaga bandingiz bor" xabarini chiqaradi. */
class CheckInReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the extra is missing, a generic name is used instead.
        val name = intent.getStringExtra(EXTRA_DACHA_NAME) ?: "Dachangiz"
        NotificationHelper.notify(
            context,
            title = "Ertaga bandingiz bor!",
            body = "\"$name\" — ertaga check-in kuningiz. Yo'lga chiqishdan oldin egasi bilan bog'lanib qo'ying."
        )
    }

    companion object {
        /**
         * BookingReminders writes the dacha name under this same key.
         */
        const val EXTRA_DACHA_NAME = "dacha_name"
    }
}
