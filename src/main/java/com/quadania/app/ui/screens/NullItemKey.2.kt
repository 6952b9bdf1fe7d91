package com.quadania.app.ui.screens

/**
 * Returns null for every item, whatever its value.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
