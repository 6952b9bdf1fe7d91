/*
 * Wraps a context and booking as a no-argument callback that passes both to
 * BookingActions.addToCalendar when invoked.
 */
package com.quadania.app.ui.screens

import android.content.Context
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.util.BookingActions

internal class AddToCalendarAction(
    private val actCtx: Context,
    private val booking: BookingRequest
) : () -> Unit {
    override fun invoke() = BookingActions.addToCalendar(actCtx, booking)
}
