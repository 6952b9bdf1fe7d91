package com.quadania.app.ui.components

/**
 * Every valid index gives null; an index outside items still throws.
 */
class WeatherCardItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Items have no content type; the list is still indexed.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
