/*
 * Describes one amenity as a label plus an optional hint, which defaults to null.
 */
package com.quadania.app.data.model

data class AmenityOption(
    val label: String,
    val detailHint: String? = null,
)
