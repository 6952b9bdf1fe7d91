/*
 * A single top-level distance helper that takes degrees and converts them to radians before the
 * trigonometry.
 */
package com.quadania.app.util

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Расстояние (км) между двумя точками по формуле гаверсинуса. */
fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Mean Earth radius in kilometres; the result is scaled by it.
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return r * 2 * atan2(sqrt(a), sqrt(1 - a))
}
