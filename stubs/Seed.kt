// Backend stand-in for local runs and tests: replaces the app's server, which cannot be had here.
// Deterministic seed data; dates are relative to the day the stand-in starts.
package com.quadania.stubs

import java.time.LocalDate

internal val SEED_REGIONS = listOf("Chorvoq", "Chimyon", "Oqtosh", "Yusufxona", "Qibray", "G'azalkent", "Toshkent")
private val REGION_COLORS = listOf(0x2E86AB, 0x3C8D5A, 0x8E6C3A, 0x6A4C93, 0xC0392B, 0x16A085, 0x7F8C8D)

internal fun regionSlug(r: String) = r.lowercase().filter { it.isLetterOrDigit() }

internal fun seed(s: State) {
    val t = today()
    fun day(n: Long): LocalDate = t.plusDays(n)

    SEED_REGIONS.forEachIndexed { i, r ->
        val id = "region-${regionSlug(r)}.png"
        s.files[id] = Blob(s.solidPng(REGION_COLORS[i], 480, 270), "image/png")
        s.mediaSlots["region:$r"] = "media/$id"
    }

    val jasur = s.createUser("+998901234567", "Jasur Karimov", "owner", 101).apply {
        nickname = "jasur_dacha"; nickAuto = false; card = "8600 1234 5678 9012"; club = "member"
        telegramLinked = true; telegramId = 700_000_101
    }
    val dilnoza = s.createUser("+998935551122", "Dilnoza Rahimova", "owner", 102).apply {
        nickname = "dilnoza"; nickAuto = false; card = "9860 0101 2020 3030"; club = "member"
    }
    val aziz = s.createUser("+998971112233", "Aziz Toshmatov", "guest", 201).apply { nickname = "aziz"; nickAuto = false }
    val malika = s.createUser("+998909998877", "Malika Yusupova", "guest", 202)
    listOf(jasur, dilnoza, aziz, malika).forEachIndexed { i, u -> u.createdAt = tsHoursAgo(24L * (400 - 60 * i)) }
    s.issueToken(jasur, "seed-owner-101")
    s.issueToken(dilnoza, "seed-owner-102")
    s.issueToken(aziz, "seed-guest-201")
    s.issueToken(malika, "seed-guest-202")

    fun dacha(owner: User, name: String, region: String, price: Long, cap: Int, rooms: Int, lat: Double, lng: Double,
              color: Int, status: String = "active", block: Dacha.() -> Unit = {}): Dacha {
        val d = Dacha(s.nextDacha++, owner.id, name, region, price, cap)
        d.rooms = rooms; d.lat = lat; d.lng = lng; d.status = status; d.phone = owner.phone
        d.createdAt = tsHoursAgo(24L * (60 - d.id * 7)); if (status == "active") d.approvedAt = tsHoursAgo(24L * (55 - d.id * 7))
        val shades = listOf(color, (color and 0xFEFEFE) shr 1, color or 0x404040)
        shades.forEach { rgb -> val id = "p${s.nextFile++}.png"; s.files[id] = Blob(s.solidPng(rgb), "image/png"); d.photos += id }
        d.block()
        s.dachas[d.id] = d
        return d
    }

    val d1 = dacha(jasur, "Chorvoq Oromgohi", "Chorvoq", 1_200_000, 10, 4, 41.6245, 70.0285, 0x1F77B4) {
        description = "Chorvoq suv ombori yonida, tog' manzarali keng hovli."
        address = "Bo'stonliq tumani, Chorvoq shaharchasi, Suv ombori ko'chasi 12"
        amenities = "Wi-Fi,Suzish havzasi (basseyn) (10x5 m),Mangal / barbekyu,Avtoturargoh (parking) (3 mashina),Oilalar uchun"
        rulesAllowed = "Oila bilan kelish,Kompaniya (do'stlar guruhi)"; rulesBanned = "Spirtli ichimlik"
        guestTypes = "Oilalar uchun"; quietFrom = "23:00"; quietTo = "07:00"
        busy += day(10) to day(10)
        busy += day(20) to day(22)
    }
    val d2 = dacha(jasur, "Chimyon Tog' Uyi", "Chimyon", 2_500_000, 14, 6, 41.5530, 70.0130, 0x2CA02C) {
        description = "Chimyon tog'lari etagida, sauna va kaminli uy."
        amenities = "Wi-Fi,Sauna / hammom,Kamin,Bilyard stoli (1),Mangal / barbekyu,Korporativ tadbirlar uchun"
        rulesAllowed = "Kompaniya (do'stlar guruhi),Erkaklar"; rulesBanned = "Uy hayvonlari"
        guestTypes = "Erkaklar guruhi uchun,Korporativ tadbirlar uchun"
        discountPercent = 15; discountFrom = day(-1).toString(); discountTo = day(30).toString()
    }
    val d3 = dacha(dilnoza, "Oqtosh Bog'i", "Oqtosh", 900_000, 6, 3, 41.6460, 70.3010, 0xD62728) {
        description = "Mevali bog' ichidagi shinam dacha, oilaviy dam olish uchun."
        amenities = "Hovli / bog',Oshxona (kuxna),Televizor (2),Oilalar uchun"
        rulesAllowed = "Oila bilan kelish,Ayollar"; rulesBanned = "Spirtli ichimlik,Tungi tovush (23:00 dan keyin)"
        marriageCert = 1; guestTypes = "Oilalar uchun,Ayollar guruhi uchun"
        dayPrices[day(5)] = 1_100_000; dayPrices[day(6)] = 1_100_000
        busy += day(14) to day(14)
    }
    val d4 = dacha(dilnoza, "Qibray Villa", "Qibray", 3_800_000, 20, 8, 41.3890, 69.4650, 0x9467BD) {
        description = "Shaharga yaqin katta villa: basseyn, karaoke, futbol maydoni."
        amenities = "Wi-Fi,Konditsioner (6),Suzish havzasi (basseyn) (15x7 m),Karaoke,Futbol maydoni (20x40),Korporativ tadbirlar uchun"
        rulesAllowed = "Kompaniya (do'stlar guruhi),Spirtli ichimlik,Tungi tovush (23:00 dan keyin)"
        boosted = true
    }
    val d5 = dacha(jasur, "Yusufxona Dam Olish", "Yusufxona", 1_600_000, 8, 3, 41.5800, 70.0500, 0xFF7F0E) {
        description = "Daryo bo'yidagi yangi dacha."
        amenities = "Wi-Fi,Balkon / terassa,Mangal / barbekyu"
        rulesAllowed = "Oila bilan kelish"
    }
    d5.approvedAt = tsHoursAgo(3)
    val d6 = dacha(dilnoza, "G'azalkent Kottej", "G'azalkent", 1_400_000, 8, 4, 41.5600, 69.7700, 0x17BECF, status = "pending") {
        description = "Moderatsiyadagi yangi e'lon."
        amenities = "Wi-Fi,Kamin"
    }
    s.submissions += linkedMapOf("id" to 1, "dacha_id" to d6.id, "user_id" to dilnoza.id, "name" to d6.name,
        "owner_name" to dilnoza.name, "owner_phone" to dilnoza.phone, "created_at" to d6.createdAt)

    fun book(d: Dacha, g: User, from: Long, to: Long, guests: Int, status: String, pay: String): Booking {
        val ci = day(from); val co = day(to)
        val nights = generateSequence(ci) { it.plusDays(1) }.takeWhile { it.isBefore(co) }.toList()
        val b = Booking(s.nextBooking++, d.id, g.id, g.name, g.phone, ci, co, guests, nights.size,
            nights.sumOf { s.nightPrice(d, it) }, tsHoursAgo(24L * (7 - from)))
        b.status = status; b.paymentStatus = pay
        if (pay == "paid" || pay == "review") { b.paidAmount = b.total; b.payFull = true }
        if (pay == "paid") s.users[d.ownerId]!!.balance += b.total
        s.bookings[b.id] = b
        return b
    }
    book(d1, aziz, -40, -38, 6, "confirmed", "paid")
    book(d2, malika, -25, -23, 10, "confirmed", "paid")
    book(d3, aziz, -12, -10, 4, "confirmed", "paid")
    book(d1, malika, -5, -4, 3, "rejected", "rejected").paymentNote = "Chek topilmadi"
    book(d4, aziz, 3, 5, 12, "pending", "review")
    book(d2, aziz, -60, -58, 8, "confirmed", "paid")

    fun review(d: Dacha, g: User, stars: Int, text: String, daysAgo: Long) {
        s.reviews += Review(s.nextReview++, d.id, g.id, g.name, g.phone, stars, text, tsHoursAgo(24 * daysAgo))
    }
    review(d1, aziz, 5, "Juda toza va shinam, basseyn zo'r!", 37)
    review(d2, malika, 4, "Manzara ajoyib, sauna biroz kech isidi.", 22)
    review(d3, aziz, 5, "Bog'i chiroyli, egasi juda mehribon.", 9)

    fun dm(from: User, to: User, d: Dacha, text: String) =
        Msg(s.nextMsg++, from.id, tsHoursAgo(2)).apply { toUid = to.id; thread = d.id; this.text = text; fromName = from.name; kind = "text" }
            .also { s.dms += it }
    dm(aziz, jasur, d1, "Assalomu alaykum, shu dam olish kunlari bo'shmi?")
    dm(jasur, aziz, d1, "Va alaykum assalom! Ha, shanba va yakshanba bo'sh.")

    val general = Room("umumiy", "Umumiy suhbat").also { s.rooms[it.key] = it }
    val requests = Room("bron", "Mijoz so'rovlari").also { s.rooms[it.key] = it }
    general.messages += Msg(s.nextMsg++, jasur.id, tsHoursAgo(30)).apply { room = general.key; text = "Hammaga salom! Mavsum boshlandi, narxlarni yangiladingizmi?" }
    general.messages += Msg(s.nextMsg++, dilnoza.id, tsHoursAgo(28)).apply {
        room = general.key; kind = "dacha"; dachaId = d4.id; text = ""
        reactions["👍"] = linkedSetOf(jasur.id)
    }
    requests.messages += Msg(s.nextMsg++, jasur.id, tsHoursAgo(5)).apply {
        room = requests.key; kind = "referral"; text = "Mijozim dacha qidiryapti"
        meta = linkedMapOf("date_from" to day(7).toString(), "date_to" to day(9).toString(), "guests" to 6,
            "budget" to "1 500 000", "location" to "Oqtosh", "note" to "Oilaviy, basseyn bo'lsa yaxshi")
    }
    jasur.roomRead[general.key] = general.messages.first().id
}
