/*
 * Pulls a single field from raw JSON object text without throwing on bad input.
 */
package com.quadania.app.data.repository

import com.google.gson.JsonParser

/** Xom JSON body-dan bitta maydonni xavfsiz o'qish */
internal fun jsonField(rawBody: String, field: String): String? = runCatching {
    // JSON null becomes Kotlin null.
    JsonParser.parseString(rawBody).asJsonObject.get(field)?.takeIf { !it.isJsonNull }?.asString
}.getOrNull()

internal fun jsonBool(rawBody: String, field: String): Boolean = runCatching {
    // Absent, null or unreadable fields all fall back to false.
    JsonParser.parseString(rawBody).asJsonObject.get(field)?.takeIf { !it.isJsonNull }?.asBoolean
}.getOrNull() ?: false
