package com.quadania.app.ui.screens

// Maps an item index to the content type of the item at that index.
class ChatMessageContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be inside items, and the type is taken from that single item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
