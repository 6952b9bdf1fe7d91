/*
 * Yields a lazy-list key per index by applying key to items[index].
 */
package com.quadania.app.ui.screens

internal class SortFilterKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
