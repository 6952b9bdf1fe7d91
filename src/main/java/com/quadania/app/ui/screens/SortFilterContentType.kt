/*
 * Maps an index to a content type by applying contentType to items[index].
 */
package com.quadania.app.ui.screens

internal class SortFilterContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
