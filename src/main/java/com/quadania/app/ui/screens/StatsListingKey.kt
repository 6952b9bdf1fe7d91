/*
 * Builds a key for a list index from both the index and its dacha.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.Dacha

internal class StatsListingKey(
    private val key: (Int, Dacha) -> Any,
    private val items: List<Dacha>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
