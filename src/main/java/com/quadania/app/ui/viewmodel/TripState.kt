/*
 * Immutable trip snapshot: whether active, whether arrived, and an optional distance in meters.
 */
package com.quadania.app.ui.viewmodel

data class TripState(
    val active: Boolean = false,
    val arrived: Boolean = false,
    val distanceMeters: Float? = null
)
