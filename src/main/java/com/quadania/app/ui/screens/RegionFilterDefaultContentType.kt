package com.quadania.app.ui.screens

/** Default content type for the region items: none. */
internal object RegionFilterDefaultContentType : (Any) -> Any? {
    /**
     * Every item gets null, so all region chips share one content type.
     */
    override fun invoke(p: Any): Any? = null
}
