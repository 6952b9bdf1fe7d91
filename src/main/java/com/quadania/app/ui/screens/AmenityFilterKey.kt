/*
 * Turns a lazy-list index i into key(items[i]).
 */
package com.quadania.app.ui.screens

internal class AmenityFilterKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
