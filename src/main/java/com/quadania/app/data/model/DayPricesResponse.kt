/*
 * Day-price result with an ok flag, a DayPrice list and an optional error; it defaults to not ok
 * with an empty list.
 */
package com.quadania.app.data.model

data class DayPricesResponse(
    val ok: Boolean = false,
    val prices: List<DayPrice> = emptyList(),
    val error: String? = null,
)
