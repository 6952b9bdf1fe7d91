/*
 * Builds a per-index key by passing both the index and its item to key.
 */
package com.quadania.app.ui.screens

private class IndexedItemKeyAt(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
