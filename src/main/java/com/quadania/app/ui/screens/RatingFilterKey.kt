/*
 * Turns a per-rating key function into an index-based one over items.
 */
package com.quadania.app.ui.screens

internal class RatingFilterKey(
    private val key: (Double) -> Any,
    private val items: List<Double>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
