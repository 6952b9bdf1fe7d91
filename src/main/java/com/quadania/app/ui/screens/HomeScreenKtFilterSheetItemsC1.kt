package com.quadania.app.ui.screens

/** Default content type for the room-count items: none. */
internal object HomeScreenKtFilterSheetItemsC1 : (Any) -> Any? {
    /**
     * Every item gets null, so all room-count chips share one content type.
     */
    override fun invoke(p: Any): Any? = null
}
