/*
 * Maps a list index to a key computed from that item.
 */
package com.quadania.app.ui.screens

internal class SearchResultKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
