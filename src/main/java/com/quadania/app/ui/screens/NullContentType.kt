/*
 * Content-type function that returns null for every item given.
 */
package com.quadania.app.ui.screens

private object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
