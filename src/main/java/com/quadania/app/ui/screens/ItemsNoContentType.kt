/*
 * A shared function that returns null for any item given.
 */
package com.quadania.app.ui.screens

private object ItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
