package com.quadania.app.ui.viewmodel

/** Kun bo'yicha bronlar ro'yxati uchun */
data class DayBooking(
    val dachaId: Int,
    val dachaName: String,
    val guest: String,
    val phone: String,
    val startMs: Long,
    val endMs: Long,
    val total: Long,
    val status: String
)
