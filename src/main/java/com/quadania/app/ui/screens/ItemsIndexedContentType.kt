/*
 * Returns a null content type for each index, after indexing the list.
 */
package com.quadania.app.ui.screens

private class ItemsIndexedContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
