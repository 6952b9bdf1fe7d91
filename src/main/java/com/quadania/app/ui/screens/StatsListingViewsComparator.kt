/*
 * Orders dachas by view count, highest first; null counts sort as zero.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.Dacha

internal class StatsListingViewsComparator : Comparator<Dacha> {
    override fun compare(a: Dacha, b: Dacha): Int = compareValues(b.views ?: 0, a.views ?: 0)
}
