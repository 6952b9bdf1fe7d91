package com.quadania.app.ui.screens

/**
 * `itemsIndexed` のデフォルト算出。index の要素を読み出し、常に null を返す。
 */
class IndexedItemDefaultKey(
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Returning null lets the lazy list fall back to its default position-based key.
     */
    override fun invoke(index: Int): Any? {
        items[index] // 範囲外の index ではここで例外になる
        return null
    }
}
