/*
 * Computes an index's key from the index and its list item.
 */
package com.quadania.app.ui.screens

private class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
