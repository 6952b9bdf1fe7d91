/*
 * Models one rental listing as deserialized with Gson, whose SerializedName keys map the
 * snake_case JSON fields. Pricing flows from effectivePrice into displayPrice, while per-night
 * discounts come from discountForNight and feed priceAfterDiscount. Raw busy_dates entries are
 * expanded once into ISO date strings and cached, and isRangeFree, isFreeToday and nextFreeDate
 * all read that cached list. Approval age is recomputed from approved_at on each access, and isNew
 * builds on it.
 */
package com.quadania.app.data.model

import com.quadania.app.util.DateUtils
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class Dacha(
    val id: Int = 0,
    val name: String = "",
    val description: String? = null,
    val location: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val address: String? = null,
    val capacity: Int = 0,
    val rooms: Int? = null,
    val price: Long? = null,
    @SerializedName("price_day") val priceDay: Long? = null,
    @SerializedName("price_week") val priceWeek: Long? = null,
    @SerializedName("price_month") val priceMonth: Long? = null,
    @SerializedName("discount_percent") val discountPercent: Int? = null,
    @SerializedName("discount_from") val discountFrom: String? = null,
    @SerializedName("discount_to") val discountTo: String? = null,
    @SerializedName("discount_active") val discountActive: Boolean? = null,
    @SerializedName("price_discounted") val priceDiscounted: Long? = null,
    val rating: Double? = null,
    val views: Int? = null,
    @SerializedName("bron_count") val bronCount: Int? = null,
    val amenities: String? = null,
    val ams: List<String> = emptyList(),
    @SerializedName("extra_ams") val extraAms: String? = null,
    @SerializedName("rules_allowed_list") val rulesAllowed: List<String> = emptyList(),
    @SerializedName("rules_banned_list") val rulesBanned: List<String> = emptyList(),
    val photos: List<String> = emptyList(),
    val phone: String? = null,
    @SerializedName("checkin_time") val checkinTime: String? = null,
    @SerializedName("checkout_time") val checkoutTime: String? = null,
    @SerializedName("quiet_from") val quietFrom: String? = null,
    @SerializedName("quiet_to") val quietTo: String? = null,
    @SerializedName("marriage_cert") val marriageCert: Int? = null,
    @SerializedName("guest_types") val guestTypes: String? = null,
    @SerializedName("owner_id") val ownerId: Long? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("owner_telegram_id") val ownerTelegramId: Long? = null,
    @SerializedName("owner_since") val ownerSince: String? = null,
    val status: String? = null,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    @SerializedName("busy_dates") private val busyDatesRaw: List<Any> = emptyList(),
    @SerializedName("busy_bookings") val busyBookings: List<BusyBooking> = emptyList(),
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("boosted") val boosted: Boolean = false,
    @SerializedName("approved_at") val approvedAt: String? = null,
) {
    // Falls back from the daily price to the generic price, then to 0; with priceDay null and
    // price 500 the result is 500.
    val effectivePrice: Long get() = priceDay ?: price ?: 0L

    // Requires both the active flag set to true and a positive percent; a null flag counts as
    // inactive.
    val hasDiscount: Boolean
        get() = discountActive == true && (discountPercent ?: 0) > 0

    val displayPrice: Long
        get() = when {
            // Uses the server-supplied discounted price, keeping the undiscounted price when that
            // field is null.
            hasDiscount -> priceDiscounted ?: effectivePrice
            else -> effectivePrice
        }

    /** Скидка на конкретную ISO-дату (только в окне скидки). */
    fun discountForNight(isoDate: String): Int {
        // Clamps the percent to 0..90, so a stored 95 yields 90 here, while hasDiscount does not
        // clamp.
        val pct = (discountPercent ?: 0).coerceIn(0, 90)
        if (discountActive != true || pct <= 0) return 0
        val from = discountFrom
        val to = discountTo
        // Compares yyyy-MM-dd strings lexically, which matches date order; a blank bound leaves
        // that side of the window open, and both bounds are inclusive.
        if (!from.isNullOrBlank() && isoDate < from) return 0
        if (!to.isNullOrBlank() && isoDate > to) return 0
        return pct
    }

    fun priceAfterDiscount(basePrice: Long, isoDate: String): Long {
        val pct = discountForNight(isoDate)
        if (pct <= 0) return basePrice
        // With base 1000 and 20 percent: 1000 * 80 / 100.0 = 800.0, rounded to 800.
        return Math.round(basePrice * (100 - pct) / 100.0)
    }

    // Transient keeps Gson from reading or writing the cache; since it is not a constructor
    // property, copy() starts with an empty cache and equals() ignores it.
    @Transient
    private var busyCache: List<String>? = null

    val busyDates: List<String>
        get() {
            // Filled on first access only; nothing synchronizes this, so concurrent first reads
            // may each compute the list.
            if (busyCache == null) {
                busyCache = computeBusyDates()
            }
            return busyCache!!
        }

    private fun computeBusyDates(): List<String> {
        val out = mutableListOf<String>()
        for (item in busyDatesRaw) {
            when (item) {
                is String -> out.add(DateUtils.normalizeToIso(item))
                is List<*> -> {
                    val parts = item.filterIsInstance<String>().map { DateUtils.normalizeToIso(it) }
                    if (parts.size >= 2) {
                        out.addAll(DateUtils.datesBetween(parts[0], parts[1]))
                        out.add(parts.last())
                    } else {
                        out.addAll(parts)
                    }
                }
            }
        }
        return out
    }

    fun isRangeFree(checkIn: String, checkOut: String): Boolean {
        if (busyDates.isEmpty()) return true
        val range = DateUtils.datesBetween(checkIn, checkOut)
        // An empty range from datesBetween for these bounds counts as free.
        if (range.isEmpty()) return true
        return range.none { busyDates.contains(it) }
    }

    fun isFreeToday(): Boolean = !busyDates.contains(DateUtils.today())

    val approvedAgeHours: Long?
        get() {
            val raw = approvedAt?.trim() ?: return null
            // Keeps the first 19 characters, the length of the pattern, so trailing fractional
            // seconds or zone text are cut off before parsing as UTC.
            val clean = raw.take(19)
            return runCatching {
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // A parse failure becomes null through runCatching; future times clamp to 0, and
                // integer division floors, so 90 minutes ago gives 1.
                val approvedMs = fmt.parse(clean)!!.time
                ((System.currentTimeMillis() - approvedMs) / 3_600_000L).coerceAtLeast(0L)
            }.getOrNull()
        }

    fun isNew(): Boolean {
        val h = approvedAgeHours ?: return false
        return h < 24L
    }

    fun nextFreeDate(from: String = DateUtils.today()): String {
        if (busyDates.isEmpty()) return from
        var cursor = from
        // Checks at most 120 consecutive days starting at from, stepping one day at a time via
        // addDays.
        repeat(120) {
            if (!busyDates.contains(cursor)) return cursor
            cursor = DateUtils.addDays(cursor, 1)
        }
        return from
    }
}
