package com.quadania.app.util

/**
 * Umumiy summadan bir kishi ulushi, yuqoriga yaxlitlangan.
 * Kishilar soni 0 yoki manfiy bo'lsa, butun summa qaytadi.
 */
fun perPersonShare(total: Long, people: Int): Long {
    if (people <= 0) return total
    // Ceiling division: 1_000_000 split among 3 gives 333_334, so the shares never sum below the
    // total.
    return (total + people - 1) / people
}
