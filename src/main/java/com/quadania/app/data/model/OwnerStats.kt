package com.quadania.app.data.model

/** Статистика комнаты владельцев. */
data class OwnerStats(
    val members: Int = 0,
    val online: Int = 0,
    val today: Int = 0,
)
