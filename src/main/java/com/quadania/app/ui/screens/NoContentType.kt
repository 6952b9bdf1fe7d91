/*
 * Content-type function that returns null for every item it is given.
 */
package com.quadania.app.ui.screens

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
