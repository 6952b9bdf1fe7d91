package com.quadania.app.ui.screens

// Тип контента элемента по его индексу
private class ItemContentTypeFunction(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Index must be inside the items range, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
