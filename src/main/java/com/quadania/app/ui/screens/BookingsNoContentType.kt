/*
 * Returns null for each BookingRequest, so all booking items share one content type.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.BookingRequest

internal object BookingsNoContentType : (BookingRequest) -> Any? {
    override fun invoke(item: BookingRequest): Any? = null
}
