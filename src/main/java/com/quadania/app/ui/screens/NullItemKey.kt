package com.quadania.app.ui.screens

/**
 * 要素に関わらず常に null を返す `items(list)` 用のデフォルト関数。
 */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * The return type Nothing? admits only null, whatever item is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
