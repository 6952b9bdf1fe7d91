/*
 * Content-type function that returns null for every item it receives.
 */
package com.quadania.app.ui.screens

internal object SearchResultDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
