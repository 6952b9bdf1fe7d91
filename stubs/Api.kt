// Backend stand-in for local runs and tests: replaces the app's server, which cannot be had here.
// The app's API (every path of ApiService.kt), the weather forecast and the assistant.
package com.quadania.stubs

import com.google.gson.JsonObject
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal fun normPhone(raw: String?): String {
    val d = digits(raw)
    return when {
        d.length == 12 && d.startsWith("998") -> "+$d"
        d.length == 9 -> "+998$d"
        else -> fail(400, "Telefon raqami noto'g'ri: +998 XX XXX XX XX")
    }
}

private fun strictDate(s: String?, field: String): LocalDate {
    val t = s?.trim().orEmpty()
    if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(t)) fail(400, "$field sanasi yyyy-MM-dd bo'lishi kerak")
    return runCatching { LocalDate.parse(t) }.getOrNull() ?: fail(400, "$field sanasi noto'g'ri")
}

/** What each guest above a dacha's capacity adds a night (the app's DetailViewModel.EXTRA_GUEST_FEE_PER_NIGHT). */
private const val EXTRA_GUEST_FEE = 50_000L

private val GENERIC = setOf("dacha", "dachasi", "dachalar", "villa", "kottej", "uyi", "olish", "bogi", "hovli")
private val SEND_KINDS = setOf("text", "photo", "image", "voice", "audio", "video", "video_note", "dacha", "referral")

internal fun registerApi(r: Router, s: State) {
    fun dacha(c: Call, i: Int = 2) = s.dachas[c.segInt(i)] ?: fail(404, "Dacha topilmadi")
    fun ownerOf(c: Call, d: Dacha, claimed: Long?): User {
        val u = c.active(claimed)
        if (d.ownerId != u.id) fail(403, "Bu dacha sizga tegishli emas")
        return u
    }
    fun member(c: Call): User {
        val u = c.active()
        if (s.clubStatus(u) != "member") fail(403, "Faqat egalar klubi a'zolari uchun")
        return u
    }
    fun room(c: Call) = s.rooms[c.seg(3)] ?: fail(404, "Xona topilmadi")
    fun roomMsg(c: Call): Pair<Room, Msg> {
        val id = c.segInt(3)
        for (room in s.rooms.values) room.messages.firstOrNull { it.id == id }?.let { return room to it }
        fail(404, "Xabar topilmadi")
    }
    fun myDachas(uid: Long) = s.ownedBy(uid).map { linkedMapOf("id" to it.id, "name" to it.name) }
    fun media(c: Call, m: Msg, prefix: String) {
        for ((key, slot) in listOf("photo_base64" to 0, "voice_base64" to 1, "video_base64" to 2)) {
            val raw = c.str(key) ?: continue
            val bytes = s.decodeB64(raw) ?: fail(400, "$key o'qilmadi (base64 emas)")
            val id = s.storeFile(bytes, prefix)
            when (slot) { 0 -> m.img = id; 1 -> m.voice = id; else -> m.video = id }
        }
        m.voiceDur = c.int("voice_dur") ?: 0
        m.videoDur = c.int("video_dur") ?: 0
    }
    fun fileReply(id: String): Reply {
        val f = s.files[id] ?: fail(404, "Fayl topilmadi")
        return Reply(200, bytes = f.bytes, type = f.type)
    }

    // ── files, media, misc ──
    r.get("api/photos/*") { c -> fileReply(c.seg(2)) }
    r.get("media/*") { c -> fileReply(c.seg(1)) }
    r.get("api/media/slots") { s.mediaSlots }
    r.get("api/rate") { mapOf("usd" to s.usdRate) }
    r.get("v1/forecast") { c -> forecast(c) }

    // ── auth ──
    r.post("api/auth/request_code") { c ->
        val phone = normPhone(c.str("phone"))
        val known = s.userByPhone(phone) != null
        val newAccount = c.bool("new_account") ?: false
        when {
            known && newAccount -> mapOf("ok" to false, "error" to "already_registered")
            !known && !(c.bool("register") ?: false) && !newAccount -> mapOf("ok" to false, "error" to "not_registered")
            else -> {
                val code = s.newCode()
                s.codes[phone] = PendingCode(code, System.currentTimeMillis() + 10 * 60_000)
                ok("code" to code, "delivered_via" to "sms")
            }
        }
    }

    r.post("api/auth/verify_code") { c ->
        val phone = normPhone(c.str("phone"))
        val p = s.codes[phone]
        val code = c.str("code")?.trim().orEmpty()
        when {
            p == null -> mapOf("ok" to false, "error" to "Avval kod so'rang")
            p.expires < System.currentTimeMillis() -> { s.codes.remove(phone); mapOf("ok" to false, "error" to "Kod muddati o'tdi, qayta so'rang") }
            p.code != code -> {
                if (++p.attempts >= 5) s.codes.remove(phone)
                mapOf("ok" to false, "error" to "Kod noto'g'ri")
            }
            else -> {
                val existing = s.userByPhone(phone)
                if (existing?.blocked == true) fail(403, "Hisobingiz bloklangan. Administratorga murojaat qiling.", "blocked" to true)
                s.codes.remove(phone)
                val ism = c.str("ism")?.trim()?.ifEmpty { null }
                val u = existing ?: s.createUser(phone, ism ?: "Foydalanuvchi")
                u.lastSeen = System.currentTimeMillis()
                ok("user_id" to u.id, "token" to s.issueToken(u), "role" to u.role, "ism" to u.name, "phone" to u.phone, "blocked" to false)
            }
        }
    }

    r.post("api/auth/verify_owner") { c ->
        // Only the signed-in account itself becomes an owner, never a number it merely names.
        val u = c.user ?: fail(401, "Avval tizimga kiring")
        if (u.blocked) fail(403, "Hisobingiz bloklangan", "blocked" to true)
        u.role = "owner"
        c.str("ism")?.trim()?.takeIf { it.isNotEmpty() }?.let { u.name = it }
        ok("role" to u.role)
    }

    r.post("api/auth/create_code") { c ->
        val u = c.active()
        val code = s.newCode()
        s.codes[u.phone] = PendingCode(code, System.currentTimeMillis() + 10 * 60_000)
        ok("code" to code, "delivered_via" to "app")
    }

    r.post("api/telegram/link_token") { c ->
        val u = c.active()
        val t = s.hex(12)
        s.tgLinks[t] = u.id
        ok("token" to t)
    }

    // ── dachas ──
    r.get("api/dachalar") {
        s.dachas.values.filter { it.status == "active" }.sortedWith(compareByDescending<Dacha> { it.boosted }.thenBy { it.id }).map { s.dachaJson(it) }
    }

    r.post("api/dachalar/submit") { c ->
        val tid = c.long("telegram_id")
        val u = c.user ?: tid?.let { t -> s.users[t] ?: s.users.values.firstOrNull { it.telegramId == t } } ?: fail(401, "Avval tizimga kiring")
        if (u.blocked) fail(403, "Hisobingiz bloklangan", "blocked" to true)
        val name = c.str("name")?.trim().orEmpty().ifEmpty { fail(400, "Nomi kerak") }
        val location = c.str("location")?.trim().orEmpty().ifEmpty { fail(400, "Hudud kerak") }
        val phone = c.str("phone")?.trim().orEmpty().ifEmpty { fail(400, "Telefon kerak") }
        val price = c.long("price")?.takeIf { it > 0 } ?: fail(400, "Narx musbat bo'lishi kerak")
        val cap = c.int("capacity")?.takeIf { it > 0 } ?: fail(400, "Sig'im musbat bo'lishi kerak")
        val d = Dacha(s.nextDacha++, u.id, name, location, price, cap).apply {
            rooms = c.int("rooms"); this.phone = phone; description = c.str("description")?.ifBlank { null }
            lat = c.dbl("lat"); lng = c.dbl("lng"); address = c.str("address")?.ifBlank { null }
            rulesAllowed = c.str("rules_allowed")?.ifBlank { null }; rulesBanned = c.str("rules_banned")?.ifBlank { null }
            c.str("checkin_time")?.ifBlank { null }?.let { checkinTime = it }
            c.str("checkout_time")?.ifBlank { null }?.let { checkoutTime = it }
            quietFrom = c.str("quiet_from")?.ifBlank { null }; quietTo = c.str("quiet_to")?.ifBlank { null }
            marriageCert = c.int("marriage_cert") ?: 0; guestTypes = c.str("guest_types")?.ifBlank { null }
            amenities = c.str("amenities")?.ifBlank { null }
        }
        s.dachas[d.id] = d
        s.submissions += linkedMapOf("id" to s.submissions.size + 1, "dacha_id" to d.id, "user_id" to u.id, "name" to name,
            "owner_name" to (c.str("owner_name") ?: c.str("ism") ?: u.name), "owner_phone" to (c.str("owner_phone") ?: phone),
            "created_at" to d.createdAt)
        s.adminNotifications += linkedMapOf("kind" to "listing_submitted", "dacha_id" to d.id, "user_id" to u.id, "text" to "Yangi e'lon: $name ($location)", "created_at" to nowTs())
        ok("id" to d.id)
    }

    r.post("api/dachalar/*/view") { c -> val d = dacha(c); d.views++; ok("views" to d.views) }

    r.post("api/dachalar/*/tg_post") { c ->
        val d = dacha(c)
        val u = ownerOf(c, d, null)
        if (!u.telegramLinked) fail(409, "Telegram ulanmagan")
        if (d.status != "active") fail(400, "Faqat tasdiqlangan e'lonni yuborish mumkin")
        d.tgPosts++
        s.adminNotifications += linkedMapOf("kind" to "tg_post", "dacha_id" to d.id, "user_id" to u.id, "text" to "${d.name} — ${money(s.displayPrice(d))} so'm", "created_at" to nowTs())
        ok("telegram_delivered" to true)
    }

    r.post("api/dachalar/*/photos/reorder") { c ->
        val d = dacha(c)
        ownerOf(c, d, c.long("owner_user_id"))
        val order = c.arr("order")?.map { it.asString } ?: fail(400, "order kerak")
        if (order.size != d.photos.size || order.toSet() != d.photos.toSet()) fail(400, "order joriy rasmlar bilan bir xil to'plam bo'lishi kerak")
        d.photos.clear(); d.photos += order
        ok("photos" to d.photos.toList())
    }

    r.post("api/dachalar/*/photos/delete") { c ->
        val d = dacha(c)
        ownerOf(c, d, c.long("owner_user_id"))
        val id = c.str("file_id") ?: fail(400, "file_id kerak")
        if (!d.photos.remove(id)) fail(404, "Rasm topilmadi")
        s.files.remove(id)
        ok("photos" to d.photos.toList())
    }

    r.post("api/dachalar/*/edit") { c ->
        val d = dacha(c)
        ownerOf(c, d, c.long("owner_user_id"))
        // Validate everything first, then apply, so a rejected edit changes nothing.
        val name = c.str("name")?.trim()?.also { if (it.isEmpty()) fail(400, "Nomi bo'sh bo'lmasin") }
        val location = c.str("location")?.trim()?.also { if (it.isEmpty()) fail(400, "Hudud bo'sh bo'lmasin") }
        val price = c.long("price_day")?.also { if (it <= 0) fail(400, "Narx musbat bo'lishi kerak") }
        val cap = c.int("capacity")?.also { if (it <= 0) fail(400, "Sig'im musbat bo'lishi kerak") }
        val rooms = c.int("rooms")?.also { if (it < 0) fail(400, "Xonalar soni noto'g'ri") }
        val pct = c.int("discount_percent")?.also { if (it !in 0..90) fail(400, "Chegirma 0–90% bo'lishi kerak") }
        val dFrom = c.str("discount_from")?.let { if (it.isBlank()) "" else strictDate(it, "discount_from").toString() }
        val dTo = c.str("discount_to")?.let { if (it.isBlank()) "" else strictDate(it, "discount_to").toString() }
        val effFrom = dFrom ?: d.discountFrom.orEmpty()
        val effTo = dTo ?: d.discountTo.orEmpty()
        if (effFrom.isNotEmpty() && effTo.isNotEmpty() && effFrom > effTo) fail(400, "Chegirma boshlanishi tugashidan keyin")
        val newPhotos = c.arr("new_photos")?.map { e -> s.decodeB64(e.takeIf { it.isJsonPrimitive }?.asString) ?: fail(400, "Rasm o'qilmadi (base64 emas)") }.orEmpty()
        if (d.photos.size + newPhotos.size > 30) fail(400, "Ko'pi bilan 30 ta rasm")
        name?.let { d.name = it }; location?.let { d.location = it }; price?.let { d.priceDay = it }
        cap?.let { d.capacity = it }; rooms?.let { d.rooms = it }
        c.str("description")?.let { d.description = it.ifBlank { null } }
        c.str("phone")?.let { d.phone = it.ifBlank { null } }
        c.str("amenities")?.let { d.amenities = it.ifBlank { null } }
        c.str("address")?.let { d.address = it.ifBlank { null } }
        c.str("rules_allowed")?.let { d.rulesAllowed = it.ifBlank { null } }
        c.str("rules_banned")?.let { d.rulesBanned = it.ifBlank { null } }
        c.str("checkin_time")?.let { d.checkinTime = it.ifBlank { null } }
        c.str("checkout_time")?.let { d.checkoutTime = it.ifBlank { null } }
        c.str("quiet_from")?.let { d.quietFrom = it.ifBlank { null } }
        c.str("quiet_to")?.let { d.quietTo = it.ifBlank { null } }
        c.int("marriage_cert")?.let { d.marriageCert = if (it == 1) 1 else 0 }
        c.str("guest_types")?.let { d.guestTypes = it.ifBlank { null } }
        c.dbl("lat")?.let { d.lat = it }; c.dbl("lng")?.let { d.lng = it }
        pct?.let { d.discountPercent = it }
        dFrom?.let { d.discountFrom = it.ifEmpty { null } }
        dTo?.let { d.discountTo = it.ifEmpty { null } }
        if (d.discountPercent == 0) { d.discountFrom = null; d.discountTo = null }
        newPhotos.forEach { d.photos += s.storeFile(it, "p") }
        ok("dacha" to s.dachaJson(d))
    }

    fun dayPrices(d: Dacha) = d.dayPrices.map { (k, v) -> linkedMapOf("date" to k.toString(), "price" to v) }
    r.get("api/dachalar/*/day_prices") { c -> ok("prices" to dayPrices(dacha(c))) }
    r.post("api/dachalar/*/day_prices") { c ->
        val d = dacha(c)
        ownerOf(c, d, c.long("owner_user_id"))
        val edits = (c.arr("prices") ?: fail(400, "prices kerak")).map { e ->
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, "prices elementi obyekt bo'lishi kerak")
            val date = strictDate(o.get("date")?.takeIf { !it.isJsonNull }?.asString, "date")
            val price = o.get("price")?.takeIf { !it.isJsonNull }?.let { runCatching { it.asLong }.getOrNull() ?: fail(400, "price noto'g'ri") }
            date to price
        }
        edits.forEach { (date, price) -> if (price == null || price <= 0) d.dayPrices.remove(date) else d.dayPrices[date] = price }
        ok("prices" to dayPrices(d))
    }

    // ── bookings ──
    r.get("api/dachalar/*/bookings") { c ->
        val d = dacha(c)
        ownerOf(c, d, null)
        s.bookings.values.filter { it.dachaId == d.id }.sortedByDescending { it.id }.map { b ->
            linkedMapOf("id" to b.id, "guest_name" to b.guestName, "guest_phone" to b.guestPhone,
                "checkin" to b.checkin.toString(), "checkout" to b.checkout.toString(), "guests" to b.guests,
                "total" to b.total, "status" to b.status, "payment_status" to b.paymentStatus, "created_at" to b.createdAt)
        }
    }

    r.post("api/dachalar/*/book") { c ->
        val d = dacha(c)
        if (d.status != "active") fail(409, "Bu dacha hozir bron qilinmaydi")
        val tid = c.long("tid")?.takeIf { it > 0 }
        val u = if (tid != null || c.user != null) c.active(tid) else null
        val guestName = c.str("guest_name")?.trim().orEmpty().ifEmpty { u?.name ?: fail(400, "Ism kerak") }
        val guestPhone = c.str("guest_phone")?.trim().orEmpty().ifEmpty { u?.phone ?: fail(400, "Telefon kerak") }
        val ci = strictDate(c.str("checkin"), "checkin")
        val co = strictDate(c.str("checkout"), "checkout")
        if (!co.isAfter(ci)) fail(400, "Chiqish sanasi kirish sanasidan keyin bo'lishi kerak")
        if (ci.isBefore(today())) fail(400, "O'tgan sanani bron qilib bo'lmaydi")
        val nights = generateSequence(ci) { it.plusDays(1) }.takeWhile { it.isBefore(co) }.toList()
        if (nights.size > 60) fail(400, "Ko'pi bilan 60 kecha")
        val guests = c.int("guests") ?: 1
        if (guests < 1) fail(400, "Mehmonlar soni kamida 1")
        val taken = s.takenDays(d)
        val clash = nights.filter { it in taken }
        if (clash.isNotEmpty()) fail(409, "Bu sanalar band: ${clash.joinToString()}", "busy" to clash.map { it.toString() })
        // Each guest above the capacity adds a fixed fee a night, as the app prices it.
        val total = nights.sumOf { s.nightPrice(d, it) } + (guests - d.capacity).coerceAtLeast(0) * EXTRA_GUEST_FEE * nights.size
        val b = Booking(s.nextBooking++, d.id, u?.id, guestName, guestPhone, ci, co, guests, nights.size, total, nowTs())
        s.bookings[b.id] = b
        ok("booking_id" to b.id, "nights" to b.nights, "total" to b.total, "checkin" to ci.toString(), "checkout" to co.toString(), "status" to b.status)
    }

    r.post("api/bookings/*/pay") { c ->
        val b = s.bookings[c.segInt(2)] ?: fail(404, "Bron topilmadi")
        val u = c.user
        if (u != null && b.userId != null && u.id != b.userId && s.dachas[b.dachaId]?.ownerId != u.id) fail(403, "Bu bron sizniki emas")
        if (!b.holds) fail(409, "Bron faol emas (${b.status})")
        if (b.paymentStatus == "paid") fail(409, "To'lov allaqachon tasdiqlangan")
        val payFull = c.bool("pay_full") ?: false
        val amount = if (payFull) b.total else b.total / 2
        val photo = s.decodeB64(c.str("photo_base64"))
        if (photo != null) b.receipt = s.storeFile(photo, "r")
        b.payFull = payFull
        b.paidAmount = amount
        b.paymentStatus = "review"
        b.paymentNote = null
        c.str("guest_name")?.trim()?.ifEmpty { null }?.let { b.payerName = it }
        s.adminNotifications += linkedMapOf("kind" to "payment_review", "booking_id" to b.id, "amount" to amount, "receipt" to b.receipt,
            "text" to "To'lov tekshiruvga: bron #${b.id}, ${money(amount)} so'm", "created_at" to nowTs())
        // photo_ok is false only for a receipt that was sent and could not be stored.
        ok("amount" to amount, "photo_ok" to (photo != null || c.str("photo_base64").isNullOrBlank()))
    }

    r.get("api/bookings/*") { c ->
        val b = s.bookings[c.segInt(2)] ?: fail(404, "Bron topilmadi")
        linkedMapOf("id" to b.id, "status" to b.status, "payment_status" to b.paymentStatus, "paid_amount" to b.paidAmount,
            "payment_note" to b.paymentNote, "total" to b.total, "nights" to b.nights, "dacha_id" to b.dachaId,
            "checkin" to b.checkin.toString(), "checkout" to b.checkout.toString())
    }

    // ── per-dacha chat (same store as DMs) ──
    r.get("api/messages/thread") { c ->
        val me = c.actor(c.qLong("tid"))
        val dachaId = c.qLong("dacha_id")?.toInt() ?: 0
        val other = c.qLong("other") ?: fail(400, "other kerak")
        val msgs = s.dmThread(me.id, other, dachaId)
        val view = msgs.map { s.chatMsgJson(it) }
        s.markRead(msgs, me.id)
        val d = s.dachas[dachaId]
        linkedMapOf("messages" to view, "dacha_name" to d?.name, "is_owner" to (d?.ownerId == me.id))
    }

    r.get("api/messages/*") { c ->
        val me = c.actor(c.segLong(2))
        s.dms.filter { it.uid == me.id || it.toUid == me.id }
            .groupBy { it.thread to (if (it.uid == me.id) it.toUid else it.uid) }
            .map { (key, msgs) ->
                val (dachaId, other) = key
                val last = msgs.maxBy { it.id }
                val d = s.dachas[dachaId]
                val incoming = msgs.filter { it.toUid == me.id }
                linkedMapOf("dacha_id" to dachaId, "dacha_name" to (d?.name ?: "Shaxsiy suhbat"), "other_tid" to other,
                    "other_name" to s.nameOf(other), "last_text" to s.preview(last), "last_from_me" to (last.uid == me.id),
                    "last_has_photo" to (last.img != null), "last_has_voice" to (last.voice != null), "last_has_video" to (last.video != null),
                    "last_at" to last.createdAt, "in_count" to incoming.size, "unread" to incoming.count { it.readAt == null },
                    "empty" to false, "owner_dacha" to (d?.ownerId == me.id), "_last" to last.id)
            }.sortedByDescending { it["_last"] as Int }.map { it - "_last" }
    }

    r.post("api/message/owner") { c ->
        val d = s.dachas[c.int("dacha_id") ?: fail(400, "dacha_id kerak")] ?: fail(404, "Dacha topilmadi")
        val from = c.active(c.long("from_tid"))
        val to = c.long("to_tid")?.takeIf { it > 0 } ?: d.ownerId
        if (to == from.id) fail(400, "O'zingizga xabar yuborib bo'lmaydi")
        val target = s.users[to] ?: fail(404, "Qabul qiluvchi topilmadi")
        val m = Msg(s.nextMsg++, from.id).apply {
            toUid = to; thread = d.id; text = (c.str("text") ?: c.str("message") ?: "").trim()
            fromName = c.str("from_name")?.trim()?.ifEmpty { null } ?: from.name
        }
        media(c, m, "m")
        if (m.text.isEmpty() && m.img == null && m.voice == null && m.video == null) fail(400, "Bo'sh xabar")
        m.kind = when { m.video != null -> "video"; m.voice != null -> "voice"; m.img != null -> "photo"; else -> "text" }
        s.dms += m
        ok("id" to m.id, "telegram_delivered" to target.telegramLinked)
    }

    // ── user / account ──
    r.get("api/user/nick_info") { c -> val u = c.actor(null); linkedMapOf("nickname" to u.nickname, "nick_auto" to u.nickAuto) }

    r.get("api/user/payout_card/*") { c ->
        val u = c.actor(c.segLong(3))
        val card = u.card
        if (card == null) linkedMapOf("has_card" to false, "masked" to "")
        else {
            val parts = card.trim().split(Regex("\\s+"))
            linkedMapOf("has_card" to true, "masked" to parts.mapIndexed { i, p -> if (i == 0 || i == parts.lastIndex) p else "*".repeat(p.length) }.joinToString(" "))
        }
    }

    r.get("api/user/sync/*") { c ->
        val u = c.actor(c.segLong(3))
        val mine = s.bookings.values.filter { it.userId == u.id || (it.userId == null && digits(it.guestPhone) == digits(u.phone)) }
        ok("bookings" to mine.map { b ->
                linkedMapOf("id" to b.id, "dacha_id" to b.dachaId, "dacha_name" to s.dachas[b.dachaId]?.name,
                    "checkin" to b.checkin.toString(), "checkout" to b.checkout.toString(), "nights" to b.nights, "guests" to b.guests,
                    "total" to b.total, "status" to b.status, "payment_status" to b.paymentStatus, "paid_amount" to b.paidAmount,
                    "payment_note" to b.paymentNote, "created_at" to b.createdAt)
            },
            "dachalar" to s.ownedBy(u.id).map { s.dachaJson(it) }, "favorite_ids" to u.favorites.toList(),
            "role" to u.role, "blocked" to u.blocked, "balance" to u.balance, "telegram_linked" to u.telegramLinked)
    }

    r.get("api/user/dachalar/*") { c ->
        val u = s.users[c.segLong(3)] ?: fail(404, "Foydalanuvchi topilmadi")
        s.ownedBy(u.id).map { s.dachaJson(it) }
    }

    r.post("api/me/delete") { c -> s.deleteUser(c.actor(null)); ok() }

    r.post("api/user/nickname") { c ->
        val u = c.active(c.long("tid"))
        val nick = c.str("nickname")?.trim()?.removePrefix("@") ?: fail(400, "nickname kerak")
        if (!Regex("[A-Za-z0-9_.]{3,24}").matches(nick)) fail(400, "Nik 3–24 belgi: lotin harflari, raqam, _ yoki .")
        if (!u.nickAuto && nick.equals(u.nickname, true)) return@post ok("nickname" to u.nickname)
        if (!u.nickAuto) fail(409, "Nikni faqat bir marta o'zgartirish mumkin")
        if (s.users.values.any { it.id != u.id && it.nickname.equals(nick, true) }) fail(409, "Bu nik band, boshqasini tanlang")
        u.nickname = nick
        u.nickAuto = false
        ok("nickname" to nick)
    }

    r.post("api/user/fcm_token") { c ->
        val u = c.actor(c.long("tid"))
        val t = c.str("fcm_token")?.trim()?.ifEmpty { null } ?: fail(400, "fcm_token kerak")
        if (t !in u.fcmTokens) u.fcmTokens += t
        ok()
    }

    r.post("api/user/favorites") { c ->
        val u = c.actor(c.long("user_id"))
        val d = s.dachas[c.int("dacha_id") ?: fail(400, "dacha_id kerak")] ?: fail(404, "Dacha topilmadi")
        if (c.bool("favorite") ?: true) u.favorites += d.id else u.favorites -= d.id
        ok("favorite_ids" to u.favorites.toList())
    }

    // ── reviews & stats ──
    r.post("api/reviews") { c ->
        val d = s.dachas[c.int("dacha_id") ?: fail(400, "dacha_id kerak")] ?: fail(404, "Dacha topilmadi")
        val stars = c.int("stars")?.takeIf { it in 1..5 } ?: fail(400, "Baho 1 dan 5 gacha bo'lishi kerak")
        val u = c.long("user_id")?.takeIf { it > 0 }?.let { c.active(it) } ?: c.user?.also { if (it.blocked) fail(403, "Hisobingiz bloklangan", "blocked" to true) }
        val phone = c.str("guest_phone")?.ifBlank { null } ?: u?.phone
        val ph = digits(phone)
        fun mine(userId: Long?, p: String?) = (u != null && userId == u.id) || (ph.length >= 9 && digits(p) == ph)
        if (s.bookings.values.none { it.dachaId == d.id && it.status in setOf("pending", "confirmed") && mine(it.userId, it.guestPhone) })
            fail(403, "Faqat shu dachani bron qilgan mehmon sharh qoldira oladi", "not_eligible" to true)
        if (s.reviews.any { it.dachaId == d.id && mine(it.userId, it.phone) })
            fail(409, "Siz bu dachaga sharh qoldirgansiz", "duplicate" to true)
        val rv = Review(s.nextReview++, d.id, u?.id, c.str("author_name")?.trim()?.ifEmpty { null } ?: u?.name ?: "Mehmon",
            phone, stars, c.str("text")?.trim()?.ifEmpty { null }, nowTs())
        s.reviews += rv
        ok("id" to rv.id, "rating" to s.rating(d.id))
    }

    r.get("api/reviews") { s.reviews.sortedByDescending { it.id }.map { s.reviewJson(it) } }

    r.get("api/stats") {
        linkedMapOf("dachalar" to s.dachas.values.count { it.status == "active" }, "bookings" to s.bookings.size,
            "pending" to s.bookings.values.count { it.status == "pending" }, "users" to s.users.size,
            "revenue" to s.bookings.values.filter { it.status == "confirmed" }.sumOf { it.total })
    }

    // ── DM ──
    r.get("api/users/search") { c ->
        val me = c.actor(c.qLong("tid"))
        val q = c.q("q")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
        if (q.isEmpty()) emptyList<Any>()
        else s.users.values.filter { it.id != me.id && (it.nickname.lowercase().contains(q) || it.name.lowercase().contains(q)) }
            .sortedBy { if (it.nickname.lowercase().startsWith(q)) 0 else 1 }.take(20)
            .map { linkedMapOf("tid" to it.id, "nickname" to it.nickname, "name" to it.name) }
    }

    r.get("api/dm/thread") { c ->
        val me = c.actor(c.qLong("tid"))
        val other = s.users[c.qLong("other") ?: fail(400, "other kerak")] ?: fail(404, "Suhbatdosh topilmadi")
        val dachaId = c.qLong("dacha_id")?.toInt() ?: 0
        if (dachaId != 0 && s.dachas[dachaId] == null) fail(404, "Dacha topilmadi")
        val msgs = s.dmThread(me.id, other.id, dachaId)
        val view = msgs.map { s.ownerMsgJson(it, me.id, msgs) }
        s.markRead(msgs, me.id)
        linkedMapOf("messages" to view, "my_dachas" to myDachas(me.id),
            "stats" to linkedMapOf("members" to 2, "online" to listOf(me, other).count { it.online }, "today" to msgs.count { it.day == today() }))
    }

    r.get("api/dm/profile") { c ->
        val me = c.actor(c.qLong("tid"))
        val o = s.users[c.qLong("other") ?: fail(400, "other kerak")] ?: fail(404, "Suhbatdosh topilmadi")
        val owned = s.ownedBy(o.id).filter { it.status == "active" }
        linkedMapOf("name" to o.name, "online" to o.online, "last_seen" to o.lastSeen.takeIf { it > 0 },
            "dachas" to owned.map { linkedMapOf("id" to it.id, "name" to it.name, "location" to it.location, "price_day" to it.priceDay,
                "rooms" to (it.rooms ?: 0), "capacity" to it.capacity, "photo" to it.photos.firstOrNull()) },
            "trips" to s.bookings.values.count { it.userId == o.id && it.status == "confirmed" },
            "reviews" to s.reviews.count { it.userId == o.id },
            "rating" to (if (o.ratingsGot.isEmpty()) 0.0 else Math.round(o.ratingsGot.values.average() * 10) / 10.0),
            "rating_count" to o.ratingsGot.size, "my_rating" to (o.ratingsGot[me.id] ?: 0),
            "phone" to (if (owned.isNotEmpty()) o.phone else null), "nick" to o.nickname)
    }

    r.post("api/dm/rate") { c ->
        val me = c.active(c.long("tid"))
        val o = s.users[c.long("other") ?: fail(400, "other kerak")] ?: fail(404, "Suhbatdosh topilmadi")
        if (o.id == me.id) fail(400, "O'zingizni baholab bo'lmaydi")
        o.ratingsGot[me.id] = c.int("stars")?.takeIf { it in 1..5 } ?: fail(400, "Baho 1 dan 5 gacha")
        linkedMapOf("rating" to Math.round(o.ratingsGot.values.average() * 10) / 10.0, "rating_count" to o.ratingsGot.size, "my_rating" to o.ratingsGot[me.id])
    }

    r.post("api/dm/send") { c ->
        val me = c.active(c.long("tid"))
        val to = s.users[c.long("to_tid") ?: fail(400, "to_tid kerak")] ?: fail(404, "Qabul qiluvchi topilmadi")
        if (to.id == me.id) fail(400, "O'zingizga xabar yuborib bo'lmaydi")
        val dachaId = c.int("dacha_id") ?: 0
        if (dachaId != 0 && s.dachas[dachaId] == null) fail(404, "Dacha topilmadi")
        val m = Msg(s.nextMsg++, me.id).apply { toUid = to.id; thread = dachaId; text = c.str("text")?.trim().orEmpty(); fromName = me.name }
        c.int("reply_to")?.let { rid ->
            if (s.dmThread(me.id, to.id, dachaId).none { it.id == rid }) fail(400, "Iqtibos qilingan xabar topilmadi")
            m.replyTo = rid
        }
        media(c, m, "m")
        if (m.text.isEmpty() && m.img == null && m.voice == null && m.video == null) fail(400, "Bo'sh xabar")
        m.kind = when { m.video != null -> "video"; m.voice != null -> "voice"; m.img != null -> "photo"; else -> "text" }
        s.dms += m
        ok("id" to m.id, "img" to m.img?.let { "media/$it" }, "voice" to m.voice?.let { "media/$it" }, "video" to m.video?.let { "media/$it" },
            "telegram_delivered" to to.telegramLinked)
    }

    fun dmMsg(c: Call) = s.dms.firstOrNull { it.id == c.segInt(3) } ?: fail(404, "Xabar topilmadi")
    r.post("api/dm/messages/*/edit") { c ->
        val me = c.active(c.long("tid"))
        val m = dmMsg(c)
        if (m.uid != me.id) fail(403, "Faqat o'z xabaringizni tahrirlash mumkin")
        m.text = c.str("text")?.trim()?.ifEmpty { null } ?: fail(400, "Matn bo'sh")
        m.edited = true
        ok()
    }
    r.post("api/dm/messages/*/delete") { c ->
        val me = c.active(c.long("tid"))
        val m = dmMsg(c)
        if (m.uid != me.id) fail(403, "Faqat o'z xabaringizni o'chirish mumkin")
        s.dms.remove(m)
        ok()
    }
    r.post("api/dm/messages/*/react") { c ->
        val me = c.active(c.long("tid"))
        val m = dmMsg(c)
        if (me.id != m.uid && me.id != m.toUid) fail(403, "Bu suhbat sizniki emas")
        toggle(m, me.id, c.str("emoji"))
        ok()
    }

    // ── owners' club ──
    fun club(u: User) = linkedMapOf("status" to s.clubStatus(u), "has_dacha" to s.hasActiveDacha(u.id))
    r.get("api/owners/club/status") { c -> club(c.actor(null)) }
    r.post("api/owners/club/request") { c ->
        val u = c.active()
        if (s.clubStatus(u) != "member") u.club = if (s.hasActiveDacha(u.id)) "member" else "pending"
        s.adminNotifications += linkedMapOf("kind" to "club_request", "user_id" to u.id, "status" to u.club, "created_at" to nowTs())
        club(u)
    }

    r.get("api/owners/rooms") { c ->
        val u = member(c)
        s.rooms.values.map { room ->
            val last = room.messages.lastOrNull()
            val read = u.roomRead[room.key] ?: 0
            linkedMapOf("key" to room.key, "title" to room.title, "mine" to room.messages.any { it.uid == u.id },
                "members" to s.clubMembers().size, "unread" to room.messages.count { it.id > read && it.uid != u.id },
                "last_preview" to last?.let { s.preview(it) }, "last_nick" to last?.let { s.users[it.uid]?.nickname },
                "last_at" to last?.createdAt)
        }
    }

    r.get("api/owners/rooms/*/messages") { c ->
        val u = member(c)
        val room = room(c)
        val after = c.qLong("after") ?: 0
        room.messages.maxOfOrNull { it.id }?.let { top -> if (top > (u.roomRead[room.key] ?: 0)) u.roomRead[room.key] = top }
        linkedMapOf("messages" to room.messages.filter { it.id > after }.map { s.ownerMsgJson(it, u.id, room.messages) },
            "my_dachas" to myDachas(u.id), "stats" to s.roomStats(room))
    }

    r.post("api/owners/rooms/*/send") { c ->
        val u = member(c)
        val room = room(c)
        val kind = c.str("kind") ?: c.str("type") ?: "text"
        if (kind !in SEND_KINDS) fail(400, "Noma'lum xabar turi: $kind")
        val m = Msg(s.nextMsg++, u.id).apply { this.room = room.key; text = c.str("text")?.trim().orEmpty() }
        media(c, m, "m")
        c.int("reply_to")?.let { rid -> if (room.messages.none { it.id == rid }) fail(400, "Iqtibos qilingan xabar topilmadi"); m.replyTo = rid }
        c.int("dacha_id")?.let { did ->
            val d = s.dachas[did] ?: fail(404, "Dacha topilmadi")
            if (d.ownerId != u.id) fail(403, "Faqat o'z dachangizni ulashish mumkin")
            m.dachaId = did
        }
        m.kind = when {
            kind == "referral" -> {
                val meta = c.obj("meta") ?: fail(400, "Tavsifnoma (meta) kerak")
                fun f(k: String) = meta.get(k)?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                val from = f("date_from"); val to = f("date_to")
                if (from.isNotEmpty()) parseDate(from) ?: fail(400, "date_from noto'g'ri")
                if (to.isNotEmpty()) parseDate(to) ?: fail(400, "date_to noto'g'ri")
                if (from.isNotEmpty() && to.isNotEmpty() && parseDate(from)!!.isAfter(parseDate(to))) fail(400, "date_from date_to dan keyin")
                m.meta = linkedMapOf("date_from" to from, "date_to" to to, "guests" to (f("guests").toIntOrNull() ?: 1),
                    "budget" to f("budget"), "location" to f("location"), "note" to f("note"))
                "referral"
            }
            m.video != null -> "video"
            m.voice != null -> "voice"
            m.img != null -> "photo"
            kind == "dacha" || (m.dachaId != null && m.text.isEmpty()) -> { if (m.dachaId == null) fail(400, "dacha_id kerak"); "dacha" }
            kind in setOf("photo", "image", "voice", "audio", "video", "video_note") -> fail(400, "Media fayl kerak")
            m.text.isEmpty() -> fail(400, "Bo'sh xabar")
            else -> "text"
        }
        room.messages += m
        u.roomRead[room.key] = m.id
        ok("id" to m.id, "img" to m.img?.let { "media/$it" }, "voice" to m.voice?.let { "media/$it" }, "video" to m.video?.let { "media/$it" })
    }

    r.get("api/owners/rooms/*/members") { c ->
        member(c); room(c)
        s.clubMembers().sortedByDescending { it.online }.map { u ->
            linkedMapOf("uid" to u.id, "name" to u.name, "nick" to u.nickname,
                "dacha" to s.ownedBy(u.id).firstOrNull { it.status == "active" }?.name, "online" to u.online)
        }
    }

    r.post("api/owners/referral/*/reply") { c ->
        val u = member(c)
        val (room, ref) = roomMsg(c)
        if (ref.kind != "referral") fail(400, "Bu so'rov xabari emas")
        val d = s.dachas[c.int("dacha_id") ?: fail(400, "dacha_id kerak")] ?: fail(404, "Dacha topilmadi")
        if (d.ownerId != u.id) fail(403, "Faqat o'z dachangiz bilan javob berish mumkin")
        if (ref.replies.any { it.second == d.id }) fail(409, "Bu dacha allaqachon taklif qilingan")
        ref.replies += u.id to d.id
        room.messages += Msg(s.nextMsg++, u.id).apply { this.room = room.key; kind = "reply"; refId = ref.id; dachaId = d.id }
        ok()
    }

    r.post("api/owners/messages/*/edit") { c ->
        val u = member(c)
        val (_, m) = roomMsg(c)
        if (m.uid != u.id) fail(403, "Faqat o'z xabaringizni tahrirlash mumkin")
        if (m.kind == "reply") fail(400, "Bu xabarni tahrirlab bo'lmaydi")
        m.text = (c.str("text") ?: c.str("message"))?.trim()?.ifEmpty { null } ?: fail(400, "Matn bo'sh")
        m.edited = true
        ok()
    }
    r.post("api/owners/messages/*/delete") { c ->
        val u = member(c)
        val (room, m) = roomMsg(c)
        if (m.uid != u.id) fail(403, "Faqat o'z xabaringizni o'chirish mumkin")
        room.messages.remove(m)
        if (m.kind == "reply") room.messages.firstOrNull { it.id == m.refId }?.replies?.removeIf { it.first == m.uid && it.second == m.dachaId }
        ok()
    }
    r.post("api/owners/messages/*/react") { c ->
        val u = member(c)
        toggle(roomMsg(c).second, u.id, c.str("emoji"))
        ok()
    }
    r.post("api/owners/messages/*/report") { c ->
        val u = member(c)
        val (room, m) = roomMsg(c)
        if (m.reports.add(u.id)) s.adminNotifications += linkedMapOf("kind" to "report", "message_id" to m.id, "room" to room.key,
            "reporter" to u.id, "author" to m.uid, "text" to s.preview(m), "created_at" to nowTs())
        ok()
    }

    // ── admin notify, client errors, assistant ──
    r.post("api/admin/notify") { c ->
        val text = (c.str("message") ?: c.str("text"))?.trim()?.ifEmpty { null } ?: fail(400, "message kerak")
        s.adminNotifications += linkedMapOf("kind" to "notify", "user_id" to c.user?.id, "text" to text, "created_at" to nowTs())
        ok()
    }
    r.post("api/client_error") { c ->
        val text = c.str("text")?.ifBlank { null } ?: fail(400, "text kerak")
        s.clientErrors += linkedMapOf("text" to text.take(20_000), "app" to c.str("app"), "device" to c.str("device"),
            "user" to c.str("user"), "user_id" to c.user?.id, "created_at" to nowTs())
        ok()
    }
    r.post("api/chat") { c ->
        val q = (c.str("message") ?: c.str("text"))?.trim()?.ifEmpty { null } ?: fail(400, "Savol bo'sh")
        mapOf("reply" to assistant(s, q))
    }
}

private fun toggle(m: Msg, uid: Long, emoji: String?) {
    val e = emoji?.trim()?.ifEmpty { null } ?: fail(400, "emoji kerak")
    if (e.length > 16) fail(400, "emoji noto'g'ri")
    val set = m.reactions.getOrPut(e) { linkedSetOf() }
    if (!set.remove(uid)) set += uid
    if (set.isEmpty()) m.reactions.remove(e)
}

/** Open-Meteo-shaped daily forecast, computed from position and date (no external service). */
private fun forecast(c: Call): Any {
    val lat = c.q("latitude")?.toDoubleOrNull()
    val lng = c.q("longitude")?.toDoubleOrNull()
    if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0)
        return Reply(400, mapOf("error" to true, "reason" to "latitude and longitude are required"))
    val days = (c.q("forecast_days")?.toIntOrNull() ?: 7).coerceIn(1, 16)
    val dates = (0 until days).map { today().plusDays(it.toLong()) }
    val time = mutableListOf<String>(); val codes = mutableListOf<Int>()
    val tmax = mutableListOf<Double>(); val tmin = mutableListOf<Double>(); val rain = mutableListOf<Int>()
    // Every daily value here is made up from a seasonal cosine plus a sine wobble of the date,
    // latitude and longitude, so the same place and day always give the same numbers. Open-Meteo
    // instead returns forecasts from weather models.
    for (d in dates) {
        val e = d.toEpochDay().toDouble()
        val season = -cos(2 * PI * (d.dayOfYear - 15) / 365.25)
        val base = 14.0 + 14.0 * season - (lat - 41.3) * 1.5 - (lng - 69.3) * 0.4
        val wobble = 3.0 * sin(e * 0.9 + lat * 3.1 + lng * 1.7)
        val hi = Math.round((base + 6 + wobble) * 10) / 10.0
        val lo = Math.round((base - 5 + wobble * 0.6) * 10) / 10.0
        val p = (35 - 22 * season + 30 * sin(e * 1.3 + lng * 0.7 + lat)).roundToInt().coerceIn(0, 100)
        val code = when {
            p >= 75 -> if (lo < 0) 73 else 63
            p >= 55 -> if (lo < 0) 71 else 61
            p >= 35 -> 3
            p >= 20 -> 2
            p >= 10 -> 1
            else -> 0
        }
        time += d.toString(); codes += code; tmax += hi; tmin += lo; rain += p
    }
    // All five daily series and a fixed Asia/Tashkent timezone are returned whatever the request
    // asks. Open-Meteo returns only the daily variables named in its daily parameter, in the
    // requested timezone, or GMT by default.
    return linkedMapOf("latitude" to lat, "longitude" to lng, "timezone" to "Asia/Tashkent",
        "daily_units" to linkedMapOf("time" to "iso8601", "weathercode" to "wmo code", "temperature_2m_max" to "°C",
            "temperature_2m_min" to "°C", "precipitation_probability_max" to "%"),
        "daily" to linkedMapOf("time" to time, "weathercode" to codes, "temperature_2m_max" to tmax,
            "temperature_2m_min" to tmin, "precipitation_probability_max" to rain))
}

/** Answers from the dachas' own data: name, region, capacity and budget found in the question. */
private fun assistant(s: State, question: String): String {
    fun norm(x: String) = x.lowercase().replace(Regex("[ʻʼ'’`]"), "")
    val q = norm(question)
    val active = s.dachas.values.filter { it.status == "active" }
    if (active.isEmpty()) return "Hozircha faol dachalar yo'q."
    val regions = active.map { it.location }.distinct()
    val byName = active.filter { q.contains(norm(it.name)) }.ifEmpty {
        active.filter { d -> norm(d.name).split(' ').filter { it.length >= 4 && it !in GENERIC && regions.none { r -> norm(r) == it } }.any { q.contains(it) } }
    }
    val region = regions.filter { q.contains(norm(it)) }
    val people = Regex("(\\d+)\\s*(kishi|odam|mehmon|nafar|people|guests|person|чел)").find(q)?.groupValues?.get(1)?.toIntOrNull()
    val budget = Regex("(\\d+(?:[.,]\\d+)?)\\s*(mln|million|млн)").find(q)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()?.let { (it * 1_000_000).toLong() }
        ?: Regex("(\\d[\\d ]{4,})\\s*(som|so‘m|sum|uzs|сум)?").find(q)?.groupValues?.get(1)?.filter { it.isDigit() }?.toLongOrNull()?.takeIf { it >= 10_000 }
    val cheap = listOf("arzon", "cheap", "дешев").any { q.contains(it) }
    var pool = byName.ifEmpty { active }
    if (byName.isEmpty()) {
        if (region.isNotEmpty()) pool = pool.filter { it.location in region }
        if (people != null) pool = pool.filter { it.capacity >= people }
        if (budget != null) pool = pool.filter { s.displayPrice(it) <= budget }
    }
    if (pool.isEmpty()) {
        val cheapest = active.minBy { s.displayPrice(it) }
        return "So'rovingizga mos dacha topilmadi. Hududlar: ${regions.joinToString()}. Eng arzoni: «${cheapest.name}» (${cheapest.location}) — ${money(s.displayPrice(cheapest))} so'm/kun, ${cheapest.capacity} kishigacha."
    }
    pool = if (cheap || budget != null) pool.sortedBy { s.displayPrice(it) } else pool.sortedByDescending { s.rating(it.id) ?: 0.0 }
    val lines = pool.take(3).map { d ->
        val taken = s.takenDays(d)
        val free = generateSequence(today()) { it.plusDays(1) }.take(120).firstOrNull { it !in taken }
        val price = s.displayPrice(d)
        buildString {
            append("«${d.name}» — ${d.location}, ${money(price)} so'm/kun")
            if (price != d.priceDay) append(" (chegirma ${d.discountPercent}%, odatda ${money(d.priceDay)})")
            append(", ${d.capacity} kishigacha")
            d.rooms?.let { append(", $it xona") }
            s.rating(d.id)?.let { append(", reyting $it") }
            splitList(d.amenities).take(4).takeIf { it.isNotEmpty() }?.let { append(", qulayliklar: ${it.joinToString()}") }
            free?.let { append(", eng yaqin bo'sh sana: $it") }
            append('.')
        }
    }
    val head = when {
        byName.isNotEmpty() -> "Dacha haqida:"
        else -> "Sizga mos ${pool.size} ta dacha topildi:"
    }
    return head + "\n" + lines.joinToString("\n")
}
