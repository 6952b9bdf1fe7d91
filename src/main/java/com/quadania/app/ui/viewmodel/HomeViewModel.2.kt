package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.Dacha
import com.quadania.app.util.DateUtils

internal fun smartFeed(list: List<Dacha>): List<Dacha> {
    if (list.size < 2) return list
    val now = System.currentTimeMillis()
    val dayBucket = now / (6 * 3600_000L)          // 6 soatda 1 marta aylanadi

    fun ageDays(d: Dacha): Long =
        d.approvedAgeHours?.let { it / 24 }
            ?: d.createdAt?.take(10)?.let { DateUtils.parse(it)?.timeInMillis }
                ?.let { ((now - it) / 86_400_000).coerceAtLeast(0) }
            ?: 999L

    fun bucket(d: Dacha): Int {
        val a = ageDays(d)
        return when {
            a <= 14 -> 0   // 0–2 hafta
            a <= 45 -> 1   // 2–6 hafta
            else -> 2      // 6+ hafta
        }
    }

    fun rot(d: Dacha): Long = (d.id * 2654435761L + dayBucket * 40503L) % 9973

    val boosted = list.filter { it.boosted }.sortedByDescending { it.displayPrice }
    val boostedIds = boosted.map { it.id }.toSet()
    val newest = list.filter { ageDays(it) <= 3 && it.id !in boostedIds }
        .sortedWith(compareByDescending<Dacha> { it.createdAt ?: "" }
            .thenByDescending { it.displayPrice })
    val topIds = boostedIds + newest.map { it.id }.toSet()
    val rest = list.filter { it.id !in topIds }
        .sortedWith(compareBy<Dacha> { bucket(it) }.thenBy { rot(it) })
    return boosted + newest + rest
}
