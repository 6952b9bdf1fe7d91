package com.quadania.app.ui.screens

/** Default content type for the room-count items: none. */
internal object RoomsFilterDefaultContentType : (Any) -> Any? {
    /**
     * Every item gets null, so all room-count chips share one content type.
     */
    override fun invoke(p: Any): Any? = null
}
