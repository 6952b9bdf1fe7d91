/*
 * Builds each row's key by passing the index and items[index] to key.
 */
package com.quadania.app.ui.components

internal class DistrictRowItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
