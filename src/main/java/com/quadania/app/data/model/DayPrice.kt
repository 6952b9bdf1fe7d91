package com.quadania.app.data.model

// Price for a single date.
data class DayPrice(
    val date: String,
    val price: Long,
)
