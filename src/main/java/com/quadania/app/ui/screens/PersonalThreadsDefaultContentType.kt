/*
 * Content-type function that ignores its item and always returns null.
 */
package com.quadania.app.ui.screens

internal object PersonalThreadsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
