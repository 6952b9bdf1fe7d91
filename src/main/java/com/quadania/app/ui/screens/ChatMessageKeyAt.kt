package com.quadania.app.ui.screens

// Maps an item index to the key of the item at that index.
class ChatMessageKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be inside items, and the keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
