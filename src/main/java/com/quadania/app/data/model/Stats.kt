package com.quadania.app.data.model

/**
 * Every count defaults to zero; revenue alone is a Long.
 */
data class Stats(
    val dachalar: Int = 0,
    val bookings: Int = 0,
    val pending: Int = 0,
    val users: Int = 0,
    val revenue: Long = 0L,
)
