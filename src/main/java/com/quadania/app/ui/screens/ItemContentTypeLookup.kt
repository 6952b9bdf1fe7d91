package com.quadania.app.ui.screens

/**
 * `items(list)` の contentType 算出。index の要素を [contentType] に渡した結果を返す。
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The content type depends on the element alone; the index only locates it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
