/*
 * Gives each index a key by passing the index and its item to the key function.
 */
package com.quadania.app.ui.components

class WeatherCardItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
