// Backend stand-in for local runs and tests: replaces the app's server, which cannot be had here.
// In-memory state of the stand-in: entities, files, and the JSON views the app reads.
package com.quadania.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.roundToLong

internal val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal fun nowTs(): String = LocalDateTime.now(ZoneOffset.UTC).format(TS)
internal fun tsHoursAgo(h: Long): String = LocalDateTime.now(ZoneOffset.UTC).minusHours(h).format(TS)
internal fun today(): LocalDate = LocalDate.now()

/** Strict yyyy-MM-dd (dd.MM.yyyy accepted too); null when it does not parse. */
internal fun parseDate(s: String?): LocalDate? {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return null
    return runCatching { LocalDate.parse(t) }.getOrNull()
        ?: runCatching { LocalDate.parse(t, DateTimeFormatter.ofPattern("dd.MM.uuuu")) }.getOrNull()
}

internal fun splitList(s: String?): List<String> =
    s?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

internal fun digits(s: String?) = s.orEmpty().filter { it.isDigit() }

internal fun maskPhone(phone: String?): String? {
    val d = digits(phone)
    if (d.length < 7) return phone
    return "+${d.take(3)} ${d.substring(3, 5)} *** ** ${d.takeLast(2)}"
}

internal fun money(v: Long) = "%,d".format(v).replace(',', ' ')

class User(val id: Long, var phone: String, var name: String, var role: String, var createdAt: String) {
    var blocked = false
    var balance = 0L
    var nickname = "user$id"
    var nickAuto = true
    var telegramLinked = false
    var telegramId: Long? = null
    var card: String? = null
    var club = "none"
    var lastSeen = 0L
    val fcmTokens = mutableListOf<String>()
    val favorites = linkedSetOf<Int>()
    val ratingsGot = linkedMapOf<Long, Int>()
    val roomRead = mutableMapOf<String, Int>()
    val online: Boolean get() = System.currentTimeMillis() - lastSeen < 5 * 60_000
}

class Dacha(val id: Int, var ownerId: Long, var name: String, var location: String, var priceDay: Long, var capacity: Int) {
    var description: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var address: String? = null
    var rooms: Int? = null
    var discountPercent = 0
    var discountFrom: String? = null
    var discountTo: String? = null
    var views = 0
    var amenities: String? = null
    var rulesAllowed: String? = null
    var rulesBanned: String? = null
    val photos = mutableListOf<String>()
    var phone: String? = null
    var checkinTime: String? = "14:00"
    var checkoutTime: String? = "12:00"
    var quietFrom: String? = null
    var quietTo: String? = null
    var marriageCert = 0
    var guestTypes: String? = null
    var status = "pending"
    var createdAt = nowTs()
    var approvedAt: String? = null
    var boosted = false
    var tgPosts = 0
    /** Owner-set busy ranges (inclusive); from == to is a single date. */
    val busy = mutableListOf<Pair<LocalDate, LocalDate>>()
    val dayPrices = sortedMapOf<LocalDate, Long>()
}

class Booking(
    val id: Int, val dachaId: Int, val userId: Long?, var guestName: String, val guestPhone: String,
    val checkin: LocalDate, val checkout: LocalDate, val guests: Int, val nights: Int, val total: Long, val createdAt: String,
) {
    var status = "pending"
    var paymentStatus = "none"
    var paidAmount: Long? = null
    var payFull = false
    var payerName: String? = null
    var paymentNote: String? = null
    var receipt: String? = null
    val holds: Boolean get() = status == "pending" || status == "confirmed"
}

class Review(
    val id: Int, val dachaId: Int, val userId: Long?, val authorName: String, val phone: String?,
    val stars: Int, val text: String?, val createdAt: String,
)

/** A message: a direct one (toUid/thread set) or one in an owners' room (room set). */
class Msg(val id: Int, val uid: Long, val createdAt: String = nowTs()) {
    var kind = "text"
    var text = ""
    var room: String? = null
    var toUid = 0L
    var thread = 0
    var fromName: String? = null
    var dachaId: Int? = null
    var img: String? = null
    var voice: String? = null
    var voiceDur = 0
    var video: String? = null
    var videoDur = 0
    var replyTo: Int? = null
    var refId: Int? = null
    var edited = false
    var readAt: String? = null
    var meta: Map<String, Any?>? = null
    val day: LocalDate get() = LocalDateTime.parse(createdAt, TS).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
    val reactions = linkedMapOf<String, LinkedHashSet<Long>>()
    val replies = mutableListOf<Pair<Long, Int>>()
    val reports = linkedSetOf<Long>()
}

class Room(val key: String, val title: String) { val messages = mutableListOf<Msg>() }
class PendingCode(val code: String, val expires: Long) { var attempts = 0 }
class Blob(val bytes: ByteArray, val type: String)

class State {
    private val rnd = SecureRandom()
    val users = linkedMapOf<Long, User>()
    val tokens = mutableMapOf<String, Long>()
    val codes = mutableMapOf<String, PendingCode>()
    val dachas = sortedMapOf<Int, Dacha>()
    val bookings = sortedMapOf<Int, Booking>()
    val reviews = mutableListOf<Review>()
    val dms = mutableListOf<Msg>()
    val rooms = linkedMapOf<String, Room>()
    val files = mutableMapOf<String, Blob>()
    val mediaSlots = linkedMapOf<String, String>()
    val clientErrors = mutableListOf<Map<String, Any?>>()
    val adminNotifications = mutableListOf<Map<String, Any?>>()
    val submissions = mutableListOf<MutableMap<String, Any?>>()
    val tgLinks = mutableMapOf<String, Long>()
    var usdRate = 12_650L
    var nextUser = 301L
    var nextDacha = 1
    var nextBooking = 1
    var nextReview = 1
    var nextMsg = 1
    var nextFile = 1

    fun hex(bytes: Int): String = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun newCode(): String = "%06d".format(rnd.nextInt(1_000_000))

    fun createUser(phone: String, name: String, role: String = "guest", id: Long? = null): User {
        val u = User(id ?: nextUser++, phone, name, role, nowTs())
        users[u.id] = u
        return u
    }

    fun issueToken(u: User, fixed: String? = null): String {
        val t = fixed ?: ("tk_" + hex(16))
        tokens[t] = u.id
        return t
    }

    fun userByToken(t: String) = tokens[t]?.let { users[it] }
    fun userByPhone(p: String) = users.values.firstOrNull { digits(it.phone) == digits(p) }
    fun ownedBy(uid: Long) = dachas.values.filter { it.ownerId == uid }
    fun hasActiveDacha(uid: Long) = dachas.values.any { it.ownerId == uid && it.status == "active" }
    fun nameOf(uid: Long) = users[uid]?.name ?: "O'chirilgan foydalanuvchi"

    fun clubStatus(u: User): String {
        if (u.club == "pending" && hasActiveDacha(u.id)) u.club = "member"
        return u.club
    }

    fun deleteUser(u: User) {
        users.remove(u.id)
        tokens.entries.removeIf { it.value == u.id }
        tgLinks.entries.removeIf { it.value == u.id }
        ownedBy(u.id).forEach { it.status = "inactive" }
    }

    // ---- files ----
    fun storeFile(bytes: ByteArray, prefix: String): String {
        val (ext, type) = sniff(bytes)
        val id = "$prefix${nextFile++}.$ext"
        files[id] = Blob(bytes, type)
        return id
    }

    fun decodeB64(s: String?): ByteArray? {
        if (s.isNullOrBlank()) return null
        val body = s.substringAfter("base64,").replace('-', '+').replace('_', '/')
        return runCatching { Base64.getMimeDecoder().decode(body) }.getOrNull()?.takeIf { it.size >= 4 }
    }

    private fun sniff(b: ByteArray): Pair<String, String> {
        fun at(i: Int, s: String) = b.size >= i + s.length && String(b, i, s.length, Charsets.ISO_8859_1) == s
        return when {
            at(0, "\u0089PNG") -> "png" to "image/png"
            b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg" to "image/jpeg"
            at(0, "GIF8") -> "gif" to "image/gif"
            at(0, "RIFF") && at(8, "WEBP") -> "webp" to "image/webp"
            at(0, "RIFF") && at(8, "WAVE") -> "wav" to "audio/wav"
            at(0, "OggS") -> "ogg" to "audio/ogg"
            at(0, "#!AMR") -> "amr" to "audio/amr"
            at(0, "ID3") -> "mp3" to "audio/mpeg"
            at(4, "ftypM4A") -> "m4a" to "audio/mp4"
            at(4, "ftyp3gp") -> "3gp" to "video/3gpp"
            at(4, "ftyp") -> "mp4" to "video/mp4"
            b.size > 3 && b[0] == 0x1A.toByte() && b[1] == 0x45.toByte() -> "webm" to "video/webm"
            else -> "bin" to "application/octet-stream"
        }
    }

    fun solidPng(rgb: Int, w: Int = 320, h: Int = 200): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(rgb)
        g.fillRect(0, 0, w, h)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- dachas: availability, prices, views ----
    fun holdingBookings(d: Dacha) = bookings.values.filter { it.dachaId == d.id && it.holds }

    /** Every taken night (owner ranges and held bookings), past ones included. */
    fun takenDays(d: Dacha): Set<LocalDate> {
        val out = HashSet<LocalDate>()
        d.busy.forEach { (a, b) -> var x = a; while (!x.isAfter(b)) { out += x; x = x.plusDays(1) } }
        holdingBookings(d).forEach { var x = it.checkin; while (x.isBefore(it.checkout)) { out += x; x = x.plusDays(1) } }
        return out
    }

    fun discountActive(d: Dacha): Boolean =
        d.discountPercent > 0 && (parseDate(d.discountTo)?.let { !today().isAfter(it) } ?: true)

    fun nightPrice(d: Dacha, day: LocalDate): Long {
        val base = d.dayPrices[day] ?: d.priceDay
        val pct = d.discountPercent.coerceIn(0, 90)
        if (pct <= 0) return base
        val from = parseDate(d.discountFrom)
        val to = parseDate(d.discountTo)
        if (from != null && day.isBefore(from)) return base
        if (to != null && day.isAfter(to)) return base
        return (base * (100 - pct) / 100.0).roundToLong()
    }

    fun displayPrice(d: Dacha): Long =
        if (discountActive(d)) (d.priceDay * (100 - d.discountPercent.coerceIn(0, 90)) / 100.0).roundToLong() else d.priceDay

    fun rating(dachaId: Int): Double? {
        val stars = reviews.filter { it.dachaId == dachaId }.map { it.stars }
        return if (stars.isEmpty()) null else Math.round(stars.average() * 10) / 10.0
    }

    fun isNew(d: Dacha): Boolean = d.approvedAt?.let {
        runCatching { LocalDateTime.parse(it, TS).isAfter(LocalDateTime.now(ZoneOffset.UTC).minusHours(24)) }.getOrNull()
    } ?: false

    fun dachaJson(d: Dacha): Map<String, Any?> {
        val owner = users[d.ownerId]
        val t = today()
        val ranges = d.busy.filter { !it.second.isBefore(t) } +
            holdingBookings(d).filter { it.checkout.isAfter(t) }.map { it.checkin to it.checkout.minusDays(1) }
        val active = discountActive(d)
        return linkedMapOf(
            "id" to d.id, "name" to d.name, "description" to d.description, "location" to d.location,
            "lat" to d.lat, "lng" to d.lng, "address" to d.address, "capacity" to d.capacity, "rooms" to d.rooms,
            "price" to d.priceDay, "price_day" to d.priceDay, "price_week" to d.priceDay * 6, "price_month" to d.priceDay * 25,
            "discount_percent" to d.discountPercent, "discount_from" to d.discountFrom, "discount_to" to d.discountTo,
            "discount_active" to active, "price_discounted" to (if (active) displayPrice(d) else null),
            "rating" to rating(d.id), "views" to d.views,
            "bron_count" to bookings.values.count { it.dachaId == d.id && it.holds },
            "amenities" to d.amenities, "ams" to splitList(d.amenities),
            "rules_allowed_list" to splitList(d.rulesAllowed), "rules_banned_list" to splitList(d.rulesBanned),
            "photos" to d.photos.toList(), "phone" to d.phone,
            "checkin_time" to d.checkinTime, "checkout_time" to d.checkoutTime,
            "quiet_from" to d.quietFrom, "quiet_to" to d.quietTo, "marriage_cert" to d.marriageCert,
            "guest_types" to d.guestTypes, "owner_id" to d.ownerId, "owner_name" to owner?.name,
            "owner_telegram_id" to owner?.telegramId, "owner_since" to owner?.createdAt?.take(10),
            "status" to d.status,
            "busy_dates" to ranges.sortedBy { it.first }.map { (a, b) -> if (a == b) a.toString() else listOf(a.toString(), b.toString()) },
            "busy_bookings" to holdingBookings(d).filter { it.checkout.isAfter(t) }.sortedBy { it.checkin }.map {
                linkedMapOf("checkin" to it.checkin.toString(), "checkout" to it.checkout.toString(),
                    "guest_name" to it.guestName.trim().substringBefore(' '))
            },
            "created_at" to d.createdAt, "boosted" to d.boosted, "approved_at" to d.approvedAt,
        )
    }

    fun bookingJson(b: Booking): Map<String, Any?> = linkedMapOf(
        "id" to b.id, "dacha_id" to b.dachaId, "dacha_name" to dachas[b.dachaId]?.name, "user_id" to b.userId,
        "guest_name" to b.guestName, "guest_phone" to b.guestPhone,
        "checkin" to b.checkin.toString(), "checkout" to b.checkout.toString(), "nights" to b.nights,
        "guests" to b.guests, "total" to b.total, "status" to b.status, "payment_status" to b.paymentStatus,
        "paid_amount" to b.paidAmount, "payment_note" to b.paymentNote, "pay_full" to b.payFull,
        "payer_name" to b.payerName, "receipt" to b.receipt, "created_at" to b.createdAt,
    )

    fun reviewJson(r: Review): Map<String, Any?> = linkedMapOf(
        "id" to r.id, "dacha_id" to r.dachaId, "author_name" to r.authorName, "user_id" to r.userId,
        "stars" to r.stars, "text" to r.text, "created_at" to r.createdAt, "author_phone_masked" to maskPhone(r.phone),
    )

    // ---- messages ----
    fun preview(m: Msg): String = when {
        m.kind == "referral" -> "So'rov: " + (m.meta?.get("location")?.toString()?.ifBlank { null } ?: m.text.ifBlank { "dacha kerak" })
        m.kind == "reply" -> "«${m.dachaId?.let { dachas[it]?.name } ?: "dacha"}» — menda bo'sh"
        m.text.isNotBlank() -> m.text
        m.video != null -> "Video"
        m.voice != null -> "Ovozli xabar"
        m.img != null -> "Rasm"
        m.dachaId != null -> "Dacha: " + (dachas[m.dachaId!!]?.name ?: "")
        else -> ""
    }

    fun ownerMsgJson(m: Msg, me: Long, pool: List<Msg>): Map<String, Any?> {
        val author = users[m.uid]
        val d = m.dachaId?.let { dachas[it] }
        val quoted = m.replyTo?.let { id -> pool.firstOrNull { it.id == id } }
        return linkedMapOf(
            "id" to m.id, "uid" to m.uid, "nick" to (author?.nickname ?: "deleted"), "name" to (author?.name ?: nameOf(m.uid)),
            "mine" to (m.uid == me), "kind" to m.kind, "text" to m.text, "created_at" to m.createdAt, "meta" to m.meta,
            "replies" to m.replies.map { (uid, did) ->
                linkedMapOf("uid" to uid, "nick" to (users[uid]?.nickname ?: "deleted"), "dacha_id" to did, "dacha_name" to dachas[did]?.name)
            },
            "dacha_id" to d?.id, "dacha_name" to d?.name, "ref_id" to (m.refId ?: m.replyTo), "edited" to m.edited,
            "owner_dachas" to ownedBy(m.uid).filter { it.status == "active" }.map { it.name },
            "img" to m.img?.let { "media/$it" },
            "reactions" to m.reactions.filter { it.value.isNotEmpty() }.map { (e, set) ->
                linkedMapOf("emoji" to e, "count" to set.size, "me" to (me in set))
            },
            "dacha_loc" to d?.location, "dacha_price" to d?.let { displayPrice(it) }, "dacha_photo" to d?.photos?.firstOrNull(),
            "reply_nick" to quoted?.let { users[it.uid]?.nickname ?: "deleted" }, "reply_text" to quoted?.let { preview(it) },
            "voice" to m.voice?.let { "media/$it" }, "voice_dur" to m.voiceDur,
            "video" to m.video?.let { "media/$it" }, "video_dur" to m.videoDur,
            "dacha_free" to d?.let { today() !in takenDays(it) }, "dacha_new" to (d?.let { isNew(it) } ?: false),
        )
    }

    fun chatMsgJson(m: Msg): Map<String, Any?> = linkedMapOf(
        "id" to m.id, "from_tid" to m.uid, "to_tid" to m.toUid, "from_name" to (m.fromName ?: nameOf(m.uid)),
        "text" to m.text, "photo_file_id" to m.img, "voice_file_id" to m.voice,
        "created_at" to m.createdAt, "read_at" to m.readAt,
    )

    fun dmThread(a: Long, b: Long, thread: Int) = dms.filter {
        it.thread == thread && ((it.uid == a && it.toUid == b) || (it.uid == b && it.toUid == a))
    }

    fun markRead(msgs: List<Msg>, me: Long) {
        val ts = nowTs()
        msgs.filter { it.toUid == me && it.readAt == null }.forEach { it.readAt = ts }
    }

    fun clubMembers() = users.values.filter { clubStatus(it) == "member" }

    fun roomStats(room: Room): Map<String, Any?> {
        val members = clubMembers()
        return linkedMapOf("members" to members.size, "online" to members.count { it.online },
            "today" to room.messages.count { it.day == today() })
    }
}
