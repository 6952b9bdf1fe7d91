/*
 * One date's price edit; unlike DayPrice, the price may be null.
 */
package com.quadania.app.data.model

data class DayPriceEdit(
    val date: String,
    val price: Long?,
)
