/*
 * Photo list reply with success flag and optional error; defaults mean failure.
 */
package com.quadania.app.data.model

data class PhotosResponse(
    val ok: Boolean = false,
    val photos: List<String> = emptyList(),
    val error: String? = null,
)
