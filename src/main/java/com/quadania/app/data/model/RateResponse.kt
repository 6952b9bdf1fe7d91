/*
 * Rate reply holding one usd value as a whole Long, zero by default.
 */
package com.quadania.app.data.model

data class RateResponse(
    val usd: Long = 0L,
)
