/*
 * Holds app-wide constants, the option lists that filters and forms choose from, and two helpers
 * that hide the middle of a card number or phone number before display. Everything is top-level
 * and read-only; nothing is shared as mutable state.
 */
package com.quadania.app.data.model

const val ADMIN_CARD_NUMBER = "8600 1234 5678 9012"
const val ADMIN_TELEGRAM_URL = "https://t.me/example_admin"
/**
 * 15 * 60 * 1000 = 900,000 milliseconds (15 minutes). The trailing L makes the final product a
 * Long.
 */
const val BOOKING_NEGOTIATION_WINDOW_MS = 15 * 60 * 1000L

// ===== Filter options =====
val REGIONS = listOf("Barchasi","Chorvoq","Chimyon","Oqtosh","Yusufxona","Qibray","G'azalkent","Toshkent")
val CAPACITY_OPTIONS = listOf("Hammasi","2+","4+","6+","10+")
val PRICE_BUCKETS = listOf("Hammasi","Arzon","O'rta","Premium")
val GUEST_TYPE_LABELS = listOf("Oilalar uchun","Erkaklar guruhi uchun","Ayollar guruhi uchun","Korporativ tadbirlar uchun")

/**
 * The three bucket keys from PRICE_BUCKETS gain their price range in the label. Any other value,
 * including "Hammasi", comes back unchanged.
 */
fun priceBucketLabel(b: String) = when(b) {
    "Arzon" -> "Arzon (1,5 mln gacha)"; "O'rta" -> "O'rta (1,5–3 mln)"; "Premium" -> "Premium (3 mln+)"; else -> b
}

// Birinchi va oxirgi guruhdan boshqa guruhlarni yulduzcha bilan yopadi
fun maskCardNumber(card: String): String {
    // The card is split on spaces with blank pieces dropped, so rejoined output has single spaces.
    // For example, "1111 2222 3333 4444" becomes "1111 **** **** 4444". Input with fewer than
    // three groups is returned as given, untrimmed.
    val parts = card.trim().split(" ").filter { it.isNotBlank() }
    if (parts.size < 3) return card
    return parts.mapIndexed { i, p -> if (i == 0 || i == parts.lastIndex) p else "*".repeat(p.length) }.joinToString(" ")
}

// Faqat dastlabki 5 va oxirgi 2 raqam ko'rinadi
fun maskPhone(phone: String): String {
    // Only digits are counted. For example, "+998 90 123 45 67" gives head "99890" and tail "67",
    // producing "+998 90 *** ** 67". The stars are fixed and do not depend on the length. Input
    // with under 7 digits is returned unchanged.
    val digits = phone.filter { it.isDigit() }
    if (digits.length < 7) return phone
    val head = digits.take(5)
    val tail = digits.takeLast(2)
    return "+${head.take(3)} ${head.drop(3)} *** ** $tail"
}

val RATING_OPTIONS = listOf(0.0, 3.0, 4.0, 4.5)
val ROOMS_OPTIONS = listOf(0, 2, 3, 4, 5)

val RULE_OPTIONS = listOf(
    "Oila bilan kelish", "Ayollar", "Erkaklar",
    "Kompaniya (do'stlar guruhi)", "Spirtli ichimlik", "Uy hayvonlari",
    "Tungi tovush (23:00 dan keyin)"
)

/**
 * The first four names match GUEST_TYPE_LABELS exactly. Some entries pass a second string, and the
 * rest give only the name.
 */
val AMENITY_OPTIONS = listOf(
    AmenityOption("Oilalar uchun"), AmenityOption("Erkaklar guruhi uchun"),
    AmenityOption("Ayollar guruhi uchun"), AmenityOption("Korporativ tadbirlar uchun"),
    AmenityOption("Wi-Fi"), AmenityOption("Konditsioner", "nechta?"),
    AmenityOption("Televizor", "nechta?"), AmenityOption("Muzlatgich", "nechta?"),
    AmenityOption("Avtoturargoh (parking)", "necha mashina?"),
    AmenityOption("Suzish havzasi (basseyn)", "o'lchami, masalan 10x5 m"),
    AmenityOption("Sauna / hammom"), AmenityOption("Fin saunasi"),
    AmenityOption("Turk hammomi"), AmenityOption("Rus hammomi"),
    AmenityOption("Massaj xonasi"), AmenityOption("Mangal / barbekyu"),
    AmenityOption("Kamin"), AmenityOption("Bilyard stoli", "nechta?"),
    AmenityOption("Stol tennisi", "nechta?"), AmenityOption("Futbol maydoni", "o'lchami"),
    AmenityOption("Karaoke"), AmenityOption("PlayStation / o'yin konsoli", "nechta?"),
    AmenityOption("Oshxona (kuxna)"), AmenityOption("Balkon / terassa"),
    AmenityOption("Hovli / bog'"), AmenityOption("Kalyan"),
    AmenityOption("Uy hayvonlariga ruxsat"),
)
