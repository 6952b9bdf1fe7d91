package com.quadania.app.ui.screens

/**
 * `items(list)` の key 算出。index の要素を [key] に渡した結果を返す。
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The key depends only on the element; the index only locates it.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
