package com.quadania.app.data.model

/** A question to the assistant chat. */
data class ChatRequest(val message: String)
