/*
 * Gives a content type for a listing index; every valid index yields null.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.Dacha

internal class StatsListingContentType(
    private val items: List<Dacha>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
