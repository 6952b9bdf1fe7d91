package com.quadania.app.ui.viewmodel

import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.GUEST_TYPE_LABELS
import com.quadania.app.data.model.Stats
import com.quadania.app.ui.components.uzOld
import com.quadania.app.util.haversineKm

/**
 * filtered, activeFilterCount and availableAmenities are getters, so they are recomputed on every
 * read rather than cached.
 */
data class HomeUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val all: List<Dacha> = emptyList(),
    val stats: Stats? = null,
    // filters
    val region: String = "Barchasi",
    val capacity: String = "Hammasi",
    val priceBucket: String = "Hammasi",
    val keyword: String = "",
    val onlyFreeToday: Boolean = false,
    // ✨ Advanced filters
    val amenities: Set<String> = emptySet(),   // amenity labels that must all appear
    val minRating: Double = 0.0,               // 0 = no minimum
    val minRooms: Int = 0,                     // 0 = no minimum
    val checkIn: String? = null,
    val checkOut: String? = null,
    val sortOrder: String = "Tavsiya etilgan",
    // User's location (null if unknown)
    val userLat: Double? = null,
    val userLng: Double? = null,
) {
    /** Distance in km from user to a dacha, or null if either is missing. */
    fun distanceKm(d: Dacha): Double? {
        val lat1 = userLat ?: return null
        val lng1 = userLng ?: return null
        val lat2 = d.lat ?: return null
        val lng2 = d.lng ?: return null
        return haversineKm(lat1, lng1, lat2, lng2)
    }

    /** Apply all filters client-side, then sort. */
    val filtered: List<Dacha>
        get() {
            // The converted keyword is what gets matched, but the blank check below uses the raw
            // keyword, so an empty search skips text matching entirely.
            val kw = uzOld(keyword)
            val matched = all.filter { d ->
                val regionOk = region == "Barchasi" ||
                    d.location.contains(region, ignoreCase = true)
                // Any label not listed, including the default "Hammasi", lets every capacity
                // through.
                val capOk = when (capacity) {
                    "2+"  -> d.capacity >= 2
                    "4+"  -> d.capacity >= 4
                    "6+"  -> d.capacity >= 6
                    "10+" -> d.capacity >= 10
                    else  -> true
                }
                // Ranges start at 1, so a dacha with displayPrice 0 fails every bucket except the
                // default; e.g. 1,500,000 is "Arzon" and 1,500,001 is "O'rta".
                val priceOk = when (priceBucket) {
                    "Arzon"   -> d.displayPrice in 1..1_500_000
                    "O'rta"   -> d.displayPrice in 1_500_001..3_000_000
                    "Premium" -> d.displayPrice > 3_000_000
                    else      -> true
                }
                val freeOk = !onlyFreeToday || d.isFreeToday()
                val kwOk = keyword.isBlank() ||
                    d.name.contains(kw, ignoreCase = true) ||
                    d.description?.contains(kw, ignoreCase = true) == true ||
                    d.amenities?.contains(kw, ignoreCase = true) == true

                // ✨ Amenities — case-insensitive substring match against the
                //   combined amenity fields
                val amenitiesOk = amenities.all { required ->
                    val joined = (d.ams + listOfNotNull(d.amenities, d.extraAms))
                        .joinToString(" ")
                        .lowercase()
                    // With no amenities selected, all() is true and nothing is filtered out.
                    joined.contains(required.lowercase())
                }
                // ✨ Min rating
                val ratingOk = minRating <= 0.0 || (d.rating ?: 0.0) >= minRating
                // ✨ Min rooms
                val roomsOk = minRooms <= 0 || (d.rooms ?: 0) >= minRooms
                // ✨ Date availability range
                val dateOk = if (checkIn != null && checkOut != null) {
                    // Both dates must be set; a lone check-in or check-out is ignored.
                    d.isRangeFree(checkIn, checkOut)
                } else true

                regionOk && capOk && priceOk && freeOk && kwOk &&
                    amenitiesOk && ratingOk && roomsOk && dateOk
            }

            // Stable sorts keep the filter order among equal keys. "Eng yangi" compares createdAt
            // as text, and a missing value sorts as "" so it lands last.
            return when (sortOrder) {
                "Arzon → qimmat" -> matched.sortedBy { it.effectivePrice }
                "Qimmat → arzon" -> matched.sortedByDescending { it.effectivePrice }
                "Mashhur"        -> matched.sortedByDescending { it.bronCount ?: 0 }
                "Eng yangi"      -> matched.sortedByDescending { it.createdAt ?: "" }
                // ✨ Yaqin atrofda — closest first. Dachas without coords
                // are pushed to the bottom; sorted by raw km distance.
                "Yaqin atrofda" -> matched.sortedBy { distanceKm(it) ?: Double.MAX_VALUE }
                // Yuqori reyting
                "Yuqori reyting" -> matched.sortedByDescending { it.rating ?: 0.0 }
                // Any other order — smart feed
                else             -> smartFeed(matched)
            }
        }

    /** How many advanced filters are currently active (excludes keyword). */
    val activeFilterCount: Int
        get() = listOf(
            region != "Barchasi",
            capacity != "Hammasi",
            priceBucket != "Hammasi",
            onlyFreeToday,
            amenities.isNotEmpty(),
            minRating > 0.0,
            minRooms > 0,
            checkIn != null && checkOut != null,
            sortOrder != "Tavsiya etilgan",
        ).count { it }

    /** Most-common amenities across `all`, top 18. */
    val availableAmenities: List<String>
        get() {
            // Spellings that differ only by case are merged, keeping the first spelling seen.
            // Equal counts stay in first-seen order because the sort is stable.
            return all.flatMap { d ->
                // Combine ams (already split list) with comma-split amenities
                (d.ams + (d.amenities?.split(",") ?: emptyList()))
            }.map { s ->
                s.trim().trim('[',']','"','\'',' ').trim()
                    .let { it.replaceFirstChar { c -> c.uppercase() } }
            }
                .filter { it.length in 2..28 }
                // ✨ Guest-type labels are not amenities, so keep them out of
                //   the amenity list.
                .filter { s -> GUEST_TYPE_LABELS.none { it.equals(s, true) } }
                .groupBy { it.lowercase() }
                .map { (_, group) -> group.first() to group.size }
                .sortedByDescending { it.second }
                .map { it.first }
                .take(18)
        }
}
