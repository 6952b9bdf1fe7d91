/*
 * Per-index content type that always returns null, but first reads items at that index, so an
 * index outside the list throws.
 */
package com.quadania.app.ui.screens

private class IndexedItemContentTypeAt(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
