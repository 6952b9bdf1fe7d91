package com.quadania.app.data.model

/** New text of an owner-room message. */
data class OwnerEditRequest(val text: String)
