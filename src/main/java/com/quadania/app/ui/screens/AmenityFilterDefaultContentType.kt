package com.quadania.app.ui.screens

/** Default content type for the items: none. */
internal object AmenityFilterDefaultContentType : (Any) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(p: Any): Any? = null
}
