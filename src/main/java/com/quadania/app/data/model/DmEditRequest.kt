package com.quadania.app.data.model

/** Редактировать своё сообщение по tid. */
data class DmEditRequest(val tid: Long, val text: String)
