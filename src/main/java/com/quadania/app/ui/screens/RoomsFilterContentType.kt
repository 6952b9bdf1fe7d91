package com.quadania.app.ui.screens

/**
 * Turns the per-item content type into an index lookup; index must lie within items.
 */
internal class RoomsFilterContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
