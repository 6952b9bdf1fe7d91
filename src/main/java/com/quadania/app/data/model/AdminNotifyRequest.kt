package com.quadania.app.data.model

/** A text forwarded to the admin. */
data class AdminNotifyRequest(val message: String)
