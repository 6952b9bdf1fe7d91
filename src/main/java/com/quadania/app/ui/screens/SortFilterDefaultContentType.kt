package com.quadania.app.ui.screens

// Default content type for the sort chips: none.
internal object SortFilterDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * The item is ignored; any value, including null, is accepted.
     */
    override fun invoke(item: Any?): Nothing? = null
}
