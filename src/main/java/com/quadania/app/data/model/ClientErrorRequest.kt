/*
 * Error report body whose text, app, device and user strings are all required, with no defaults.
 */
package com.quadania.app.data.model

data class ClientErrorRequest(
    val text: String,
    val app: String,
    val device: String,
    val user: String,
)
