package com.quadania.app.data.model

/** Эмодзи-реакция на сообщение tid. */
data class DmReactRequest(val tid: Long, val emoji: String)
