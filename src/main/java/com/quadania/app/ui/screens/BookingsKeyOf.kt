/*
 * Turns a per-booking key function into an index-based one, reading the booking at each index from
 * items.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.BookingRequest

internal class BookingsKeyOf(
    private val key: (BookingRequest) -> Any,
    private val items: List<BookingRequest>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
