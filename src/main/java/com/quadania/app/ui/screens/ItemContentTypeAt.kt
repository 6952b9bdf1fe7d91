/*
 * Maps a list index to its item's content type through the contentType function.
 */
package com.quadania.app.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
