package com.quadania.app.ui.screens

// Default content type for chat message items: none.
object ChatMessageNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every message, so all items share one content type.
     */
    override fun invoke(message: Any?): Nothing? = null
}
