package com.quadania.app.ui.components

/**
 * Content type of carousel items: always `null`, after reading the item at
 * [index].
 */
internal class CenteredCarouselContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read only checks bounds, and an out-of-range index throws.
        items[index]
        return null
    }
}
