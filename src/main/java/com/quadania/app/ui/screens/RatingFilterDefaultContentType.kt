package com.quadania.app.ui.screens

// Default content type for the rating chips: none.
internal object RatingFilterDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * The item is ignored; any value, including null, is accepted.
     */
    override fun invoke(item: Any?): Nothing? = null
}
