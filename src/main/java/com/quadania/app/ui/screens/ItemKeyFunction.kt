package com.quadania.app.ui.screens

// Ключ элемента по его индексу
private class ItemKeyFunction(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Index must be within items, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
