package com.quadania.app.ui.screens

/** Default content type for the capacity items: none. */
internal object CapacityFilterDefaultContentType : (Any) -> Any? {
    /**
     * Every item gets null, so all capacity chips share one content type.
     */
    override fun invoke(p: Any): Any? = null
}
