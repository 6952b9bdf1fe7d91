/*
 * Home-screen widget that shows the earliest paid booking whose check-in is today or later.
 * onUpdate and other callers all go through refresh. refresh reads bookings from LocalStore and
 * builds one RemoteViews for every placed instance of the widget. A tap on the widget opens the
 * app's launch activity.
 */
package com.quadania.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.quadania.app.R
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.BookingStatus
import com.quadania.app.util.DateUtils
import java.util.concurrent.TimeUnit

/** Bosh ekran vidjeti: eng yaqin to'langan bron (dacha, necha kun qoldi, sanalar). */
class NextBookingWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

    companion object {
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, NextBookingWidget::class.java))
            // With no placed widgets there is nothing to draw, so the store is never read.
            if (ids.isEmpty()) return
            val today = DateUtils.today()
            // checkIn is compared as a string, so its order matches date order only when checkIn
            // and today share a fixed-width, year-first format.
            val next = LocalStore.get(context).getBookingRequests()
                .filter { it.status == BookingStatus.PAID && it.checkIn >= today }
                .minByOrNull { it.checkIn }
            val views = RemoteViews(context.packageName, R.layout.widget_next_booking)
            if (next == null) {
                views.setTextViewText(R.id.widget_title, "Yaqin bron yo'q")
                views.setTextViewText(R.id.widget_countdown, "")
                views.setTextViewText(R.id.widget_dates, "")
            } else {
                // Counts whole days between the two parsed dates: a check-in two days ahead gives
                // 2 and "2 kun qoldi". An unparsable check-in gives 0, which is shown as "Bugun".
                val days = DateUtils.parse(next.checkIn)?.let {
                    TimeUnit.MILLISECONDS.toDays(it.timeInMillis - DateUtils.parse(today)!!.timeInMillis)
                } ?: 0
                views.setTextViewText(R.id.widget_title, next.dachaName)
                views.setTextViewText(R.id.widget_countdown, when (days) { 0L -> "Bugun"; 1L -> "Ertaga"; else -> "$days kun qoldi" })
                views.setTextViewText(R.id.widget_dates, "${next.checkIn} — ${next.checkOut}")
            }
            val open = PendingIntent.getActivity(
                context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)
            manager.updateAppWidget(ids, views)
        }
    }
}
