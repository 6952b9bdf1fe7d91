package com.quadania.app.data.model

/**
 * Реакция на сообщение — эмодзи + сколько раз нажали +
 * нажал ли текущий пользователь.
 */
data class OwnerReaction(
    val emoji: String = "",
    val count: Int = 0,
    val me: Boolean = false,
)
