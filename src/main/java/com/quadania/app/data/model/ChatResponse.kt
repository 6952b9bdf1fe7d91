package com.quadania.app.data.model

/** Ответ сервера в чате */
data class ChatResponse(
    val reply: String? = null,
    val error: String? = null
)
