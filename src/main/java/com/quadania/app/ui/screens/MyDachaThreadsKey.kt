/*
 * Maps a list index to the key that key computes for the item there.
 */
package com.quadania.app.ui.screens

internal class MyDachaThreadsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
