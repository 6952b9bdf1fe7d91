package com.quadania.app.ui.screens

/**
 * `itemsIndexed` の key 算出。index とその位置の要素を [key] に渡した結果を返す。
 */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from items[index] before key runs.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
