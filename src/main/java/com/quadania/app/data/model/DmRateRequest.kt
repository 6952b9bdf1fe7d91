package com.quadania.app.data.model

/** Запрос оценки собеседника other: stars — число звёзд. */
data class DmRateRequest(val tid: Long, val other: Long, val stars: Int)
