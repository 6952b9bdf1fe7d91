/*
 * Adapts a per-booking content-type function into an index-based one by reading each index's
 * booking from items.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.BookingRequest

internal class BookingsContentTypeOf(
    private val contentType: (BookingRequest) -> Any?,
    private val items: List<BookingRequest>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
