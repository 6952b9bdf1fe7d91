/*
 * Adapts a per-rating content-type function to index-based lookup by reading items[index] first.
 */
package com.quadania.app.ui.screens

internal class RatingFilterContentType(
    private val contentType: (Double) -> Any?,
    private val items: List<Double>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
