/*
 * Shares a string map and a Long stamp across threads through volatile fields.
 */
package com.quadania.app.ui.components

object MediaSlotsCache {
    @Volatile var at: Long = 0L
    @Volatile var map: Map<String, String> = emptyMap()
}
