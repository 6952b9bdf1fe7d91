/*
 * Returns null for every index, but reads items[index] first, so out-of-range indices throw.
 */
package com.quadania.app.ui.components

internal class DistrictRowContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
