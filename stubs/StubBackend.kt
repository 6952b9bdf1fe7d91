// Backend stand-in for local runs and tests: replaces the app's server, which cannot be had here.
// HTTP plumbing (JDK HttpServer), routing, the /admin/ surface and main().
package com.quadania.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** Thrown by handlers to answer a non-2xx status with a JSON error body. */
class HttpFail(val status: Int, val body: Map<String, Any?>) : RuntimeException(body["error"]?.toString())

internal fun fail(status: Int, error: String, vararg extra: Pair<String, Any?>): Nothing =
    throw HttpFail(status, linkedMapOf<String, Any?>("ok" to false, "error" to error).apply { putAll(extra) })

internal fun ok(vararg p: Pair<String, Any?>): Map<String, Any?> = linkedMapOf<String, Any?>("ok" to true).apply { putAll(p) }

class Reply(val status: Int, val json: Any? = null, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")

class Call(
    val method: String, val segs: List<String>, val query: Map<String, String>, private val raw: ByteArray,
    val user: User?, val state: State,
) {
    val body: JsonObject by lazy {
        val text = String(raw, Charsets.UTF_8)
        if (text.isBlank()) JsonObject()
        else runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: fail(400, "So'rov tanasi JSON obyekt bo'lishi kerak")
    }

    fun el(k: String): JsonElement? = body.get(k)?.takeIf { !it.isJsonNull }
    fun str(k: String): String? = el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun long(k: String): Long? = el(k)?.let { e -> runCatching { e.asNumber.toLong() }.getOrNull() ?: runCatching { e.asString.trim().toLong() }.getOrNull() ?: fail(400, "$k noto'g'ri") }
    fun int(k: String): Int? = long(k)?.toInt()
    fun dbl(k: String): Double? = el(k)?.let { e -> runCatching { e.asDouble }.getOrNull() ?: fail(400, "$k noto'g'ri") }
    fun bool(k: String): Boolean? = el(k)?.let { e ->
        runCatching { if (e.asJsonPrimitive.isBoolean) e.asBoolean else e.asString.let { it == "1" || it.equals("true", true) } }.getOrNull()
    }
    fun arr(k: String): JsonArray? = el(k)?.let { if (it.isJsonArray) it.asJsonArray else fail(400, "$k ro'yxat bo'lishi kerak") }
    fun obj(k: String): JsonObject? = el(k)?.let { if (it.isJsonObject) it.asJsonObject else fail(400, "$k obyekt bo'lishi kerak") }
    fun q(k: String): String? = query[k]
    fun qLong(k: String): Long? = query[k]?.let { it.trim().toLongOrNull() ?: fail(400, "$k noto'g'ri") }
    fun seg(i: Int): String = segs[i]
    fun segInt(i: Int): Int = segs[i].toIntOrNull() ?: fail(404, "Topilmadi")
    fun segLong(i: Int): Long = segs[i].toLongOrNull() ?: fail(404, "Topilmadi")

    private fun touch(u: User): User { u.lastSeen = System.currentTimeMillis(); return u }

    /** The acting user: the claimed id (which a token, if sent, must match) or the token's user. */
    fun actor(claimed: Long?): User {
        if (claimed != null && claimed != 0L) {
            val u = state.users[claimed] ?: fail(404, "Foydalanuvchi topilmadi")
            if (user != null && user.id != u.id) fail(403, "Token boshqa foydalanuvchiga tegishli")
            return touch(u)
        }
        return touch(user ?: fail(401, "Avval tizimga kiring"))
    }

    /** Like [actor] but refuses blocked users. */
    fun active(claimed: Long? = null): User =
        actor(claimed).also { if (it.blocked) fail(403, "Hisobingiz bloklangan", "blocked" to true) }
}

class Router {
    class Route(val method: String, val parts: List<String>, val h: (Call) -> Any?)
    private val routes = mutableListOf<Route>()
    fun get(p: String, h: (Call) -> Any?) { routes += Route("GET", p.split('/'), h) }
    fun post(p: String, h: (Call) -> Any?) { routes += Route("POST", p.split('/'), h) }

    fun find(method: String, segs: List<String>): Route {
        val hits = routes.filter { r -> r.parts.size == segs.size && r.parts.indices.all { r.parts[it] == "*" || r.parts[it] == segs[it] } }
        val m = hits.filter { it.method == method || (method == "HEAD" && it.method == "GET") }
        if (m.isEmpty()) { if (hits.isNotEmpty()) fail(405, "Method not allowed") else fail(404, "Not found: /" + segs.joinToString("/")) }
        return m.maxBy { r -> r.parts.count { it != "*" } }
    }
}

class StubBackend {
    private val state = State().also { seed(it) }
    private val router = Router().also { registerApi(it, state); registerAdmin(it, state) }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var port = 0

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): Int {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { ex -> serve(ex) }
        pool = Executors.newFixedThreadPool(8).also { s.executor = it }
        s.start()
        server = s
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes()
            val segs = ex.requestURI.rawPath.trimStart('/').split('/').map(::pctDecode).let {
                if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it
            }
            val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.let {
                if (it.startsWith("Bearer ", true)) it.substring(7).trim() else it
            }?.takeIf { it.isNotEmpty() }
            dispatch(ex.requestMethod.uppercase(), segs, parseQuery(ex.requestURI.rawQuery), raw, token, null)
        } catch (e: Throwable) {
            Reply(500, mapOf("ok" to false, "error" to "Server xatosi: ${e.message ?: e.javaClass.simpleName}"))
        }
        try {
            val bytes = reply.bytes ?: gson.toJson(reply.json ?: emptyMap<String, Any>()).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", reply.type)
            if (reply.bytes != null) ex.responseHeaders.add("Cache-Control", "public, max-age=3600")
            val head = ex.requestMethod.equals("HEAD", true)
            ex.sendResponseHeaders(reply.status, if (head) -1 else bytes.size.toLong())
            if (!head) ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(method: String, segs: List<String>, query: Map<String, String>, raw: ByteArray, token: String?, asUser: User?): Reply =
        synchronized(state) {
            try {
                if (segs.size >= 4 && segs[0] == "admin" && segs[1] == "as") {
                    val u = segs[2].toLongOrNull()?.let { state.users[it] } ?: fail(404, "Foydalanuvchi topilmadi")
                    return@synchronized dispatch(method, segs.drop(3), query, raw, null, u)
                }
                val user = asUser ?: token?.let { state.userByToken(it) }
                user?.lastSeen = System.currentTimeMillis()
                val out = router.find(method, segs).h(Call(method, segs, query, raw, user, state))
                out as? Reply ?: Reply(200, out)
            } catch (f: HttpFail) {
                Reply(f.status, f.body)
            }
        }

    private fun pctDecode(s: String): String {
        if ('%' !in s) return s
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%' && i + 2 < s.length && s.substring(i + 1, i + 3).toIntOrNull(16) != null) {
                out.write(s.substring(i + 1, i + 3).toInt(16)); i += 3
            } else {
                out.write(c.toString().toByteArray(Charsets.UTF_8)); i++
            }
        }
        return out.toString(Charsets.UTF_8)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            pctDecode(k.replace('+', ' ')) to pctDecode(v.replace('+', ' '))
        }
}

private fun registerAdmin(r: Router, s: State) {
    fun booking(c: Call) = s.bookings[c.segInt(2)] ?: fail(404, "Bron topilmadi")

    r.get("admin/state") {
        linkedMapOf(
            "users" to s.users.values.map { u ->
                linkedMapOf("id" to u.id, "phone" to u.phone, "name" to u.name, "role" to u.role, "blocked" to u.blocked,
                    "balance" to u.balance, "nickname" to u.nickname, "nick_auto" to u.nickAuto,
                    "telegram_linked" to u.telegramLinked, "telegram_id" to u.telegramId, "fcm_tokens" to u.fcmTokens,
                    "favorites" to u.favorites.toList(), "club" to s.clubStatus(u), "online" to u.online,
                    "tokens" to s.tokens.filterValues { it == u.id }.keys.toList(), "created_at" to u.createdAt)
            },
            "codes" to s.codes.mapValues { it.value.code },
            "dachas" to s.dachas.values.map { d ->
                s.dachaJson(d) + mapOf("tg_posts" to d.tgPosts,
                    "day_prices" to d.dayPrices.map { (k, v) -> mapOf("date" to k.toString(), "price" to v) })
            },
            "bookings" to s.bookings.values.map { s.bookingJson(it) },
            "reviews" to s.reviews.map { s.reviewJson(it) },
            "messages" to linkedMapOf(
                "direct" to s.dms.map { s.chatMsgJson(it) + mapOf("dacha_id" to it.thread, "video" to it.video, "edited" to it.edited, "kind" to it.kind) },
                "rooms" to s.rooms.mapValues { (_, room) -> room.messages.map { s.ownerMsgJson(it, 0, room.messages) + mapOf("reports" to it.reports.toList()) } },
            ),
            "client_errors" to s.clientErrors,
            "admin_notifications" to s.adminNotifications,
            "listing_submissions" to s.submissions.map { it + mapOf("status" to s.dachas[it["dacha_id"] as Int]?.status) },
            "telegram_link_tokens" to s.tgLinks,
            "media_slots" to s.mediaSlots,
            "files" to s.files.keys.sorted(),
        )
    }

    r.post("admin/users") { c ->
        val phone = normPhone(c.str("phone"))
        if (s.userByPhone(phone) != null) fail(409, "Bu raqam band")
        val role = c.str("role") ?: "guest"
        if (role != "guest" && role != "owner") fail(400, "role: guest yoki owner")
        val u = s.createUser(phone, c.str("name")?.trim()?.ifEmpty { null } ?: "Foydalanuvchi", role)
        ok("id" to u.id, "user_id" to u.id, "token" to s.issueToken(u), "phone" to u.phone, "role" to u.role)
    }

    r.post("admin/users/*/block") { c ->
        val u = s.users[c.segLong(2)] ?: fail(404, "Foydalanuvchi topilmadi")
        u.blocked = c.bool("blocked") ?: fail(400, "blocked kerak")
        ok("user_id" to u.id, "blocked" to u.blocked)
    }

    r.post("admin/bookings/*/payment") { c ->
        val b = booking(c)
        when (c.str("status")) {
            "paid" -> {
                if (b.paymentStatus == "paid") fail(409, "Allaqachon to'langan")
                if (b.status == "rejected" || b.status == "cancelled") fail(409, "Bron bekor qilingan")
                val amount = b.paidAmount ?: b.total
                b.paidAmount = amount
                b.paymentStatus = "paid"
                b.status = "confirmed"
                b.paymentNote = c.str("note")
                s.dachas[b.dachaId]?.let { d -> s.users[d.ownerId]?.let { it.balance += amount } }
            }
            "rejected" -> {
                if (b.paymentStatus == "paid") fail(409, "Tasdiqlangan to'lovni rad etib bo'lmaydi")
                b.paymentStatus = "rejected"
                b.paymentNote = c.str("note") ?: "To'lov tasdiqlanmadi"
            }
            else -> fail(400, "status: paid yoki rejected")
        }
        ok("booking" to s.bookingJson(b))
    }

    r.post("admin/bookings/*/status") { c ->
        val b = booking(c)
        val st = c.str("status")
        if (st !in setOf("confirmed", "rejected", "cancelled", "expired", "pending")) fail(400, "status: confirmed, rejected, cancelled, expired yoki pending")
        if ((st == "confirmed" || st == "pending") && !b.holds) {
            val taken = s.takenDays(s.dachas[b.dachaId] ?: fail(404, "Dacha topilmadi"))
            val hit = generateSequence(b.checkin) { it.plusDays(1) }.takeWhile { it.isBefore(b.checkout) }.filter { it in taken }.toList()
            if (hit.isNotEmpty()) fail(409, "Bu sanalar band: ${hit.joinToString()}")
        }
        b.status = st!!
        c.str("note")?.let { b.paymentNote = it }
        ok("booking" to s.bookingJson(b))
    }

    r.post("admin/dachalar/*/status") { c ->
        val d = s.dachas[c.segInt(2)] ?: fail(404, "Dacha topilmadi")
        val st = c.str("status")
        if (st !in setOf("active", "pending", "rejected", "inactive")) fail(400, "status: active, pending, rejected yoki inactive")
        d.status = st!!
        if (st == "active") {
            if (d.approvedAt == null) d.approvedAt = nowTs()
            s.users[d.ownerId]?.let { it.role = "owner"; s.clubStatus(it) }
        }
        ok("dacha" to s.dachaJson(d))
    }

    r.post("admin/telegram/link") { c ->
        val t = c.str("token")?.removePrefix("acct_") ?: fail(400, "token kerak")
        val uid = s.tgLinks.remove(t) ?: fail(404, "Token topilmadi yoki ishlatilgan")
        val u = s.users[uid] ?: fail(404, "Foydalanuvchi topilmadi")
        u.telegramLinked = true
        u.telegramId = u.telegramId ?: (700_000_000L + u.id)
        ok("user_id" to u.id, "telegram_id" to u.telegramId)
    }
}

fun main(args: Array<String>) {
    val backend = StubBackend()
    backend.start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println(backend.baseUrl)
    System.out.flush()
    Thread.currentThread().join()
}
