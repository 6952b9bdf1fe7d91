package com.quadania.app.ui.screens

/**
 * Ignores its argument and returns null for every item.
 */
internal object ResultStepNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
