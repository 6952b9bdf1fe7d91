package com.quadania.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.data.model.ChatThread
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.ListingRequest
import com.quadania.app.data.model.SyncBooking
import com.quadania.app.reminder.BookingReminders
import com.quadania.app.widget.NextBookingWidget
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Local persistence backed by SharedPreferences:
 *  - favourites (saved dachas)
 *  - locally-submitted booking requests
 *  - locally-submitted dacha listing requests
 *  - per-phone role verification (seller / booking-owner)
 *  - the account session, per-phone data snapshots and app settings
 */
class LocalStore(context: Context) {

    // Held as the app context (safe singleton holder, not a leaked Activity).
    @Suppress("StaticFieldLeak")
    private val appContext = context.applicationContext

    private val prefs: SharedPreferences = createPrefs(appContext)
    private val gson = Gson()

    // ── Favourites ───────────────────────────────────────────────────────────

    fun getFavoriteIds(): Set<Int> =
        prefs.getStringSet(KEY_FAVORITES, emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()

    fun isFavorite(dachaId: Int): Boolean = dachaId in getFavoriteIds()

    fun toggleFavorite(dachaId: Int): Boolean {
        val current = getFavoriteIds().toMutableSet()
        val now: Boolean
        if (dachaId in current) { current.remove(dachaId); now = false } else { current.add(dachaId); now = true }
        prefs.edit().putStringSet(KEY_FAVORITES, current.map { it.toString() }.toSet()).apply()
        return now
    }

    // ── Booking requests (local) ─────────────────────────────────────────────

    fun getBookingRequests(): List<BookingRequest> {
        val json = prefs.getString(KEY_BOOKINGS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<BookingRequest>>() {}.type
            (gson.fromJson<List<BookingRequest>>(json, type) ?: emptyList()).sortedByDescending { it.createdAt }
        } catch (_: Exception) { emptyList() }
    }

    fun addBookingRequest(request: BookingRequest) {
        val list = getBookingRequests() + request
        prefs.edit().putString(KEY_BOOKINGS, gson.toJson(list)).apply()
    }

    /** Replace one booking (same id) with [updated]. */
    fun updateBookingRequest(updated: BookingRequest) {
        val list = getBookingRequests().map { if (it.id == updated.id) updated else it }
        prefs.edit().putString(KEY_BOOKINGS, gson.toJson(list)).apply()
        syncCheckInReminders(list)
    }

    /** Refreshes the widget, (re)schedules the check-in reminder for every paid booking and cancels the rest. */
    fun syncCheckInReminders(bookings: List<BookingRequest> = getBookingRequests()) {
        NextBookingWidget.refresh(appContext)
        bookings.forEach { booking ->
            if (booking.status == "paid") BookingReminders.scheduleCheckInReminder(appContext, booking)
            else BookingReminders.cancelCheckInReminder(appContext, booking)
        }
    }

    // ── Server account ───────────────────────────────────────────────────────

    fun getAccountToken(): String? = prefs.getString(KEY_ACCOUNT_TOKEN, null)

    // ── Multi-account = different phone number ──────────────────────────────
    // The user can log in with any number. Each number has its OWN stash of
    // user-specific local data (favorites, bookings, listings, nickname, …).
    // On log-out we stash the current account's data under its phone key; on
    // log-in we restore the target account's stash. Server data
    // (bookings/listings/role) is merged on top afterwards by applyAccountSync.

    /** Keys whose values belong to the CURRENT account and get stashed/restored. */
    private val accountScopedKeys = listOf(
        KEY_FAVORITES, KEY_BOOKINGS, KEY_LISTING_REQUESTS,
        KEY_USER_NAME, KEY_NICKNAME, KEY_AVATAR_URI, KEY_OWNER_CARD,
        KEY_RECENTLY_VIEWED, KEY_REVIEW_PROMPT_DISMISSED,
        KEY_BALANCE, KEY_TELEGRAM_LINKED,
    )

    /** Account-scoped keys that go into an exported backup. */
    private val backupKeys = accountScopedKeys - listOf(KEY_AVATAR_URI, KEY_OWNER_CARD, KEY_BALANCE)

    @Volatile
    private var lastThreads: List<ChatThread> = emptyList()

    fun saveAccount(
        phone: String,
        name: String?,
        userId: Long?,
        token: String?,
        role: String?,
    ) {
        val prevPhone = getAccountPhone()
        if (!prevPhone.isNullOrBlank() && accountKey(prevPhone) != accountKey(phone)) {
            // Switching between DIFFERENT accounts without a logout in
            // between: stash the previous number's user data and clear the shared
            // slots so they can't leak into the new account.
            getBookingRequests().forEach { BookingReminders.cancelCheckInReminder(appContext, it) }
            stashAccountData(prevPhone)
            clearAccountScopedData()
            // The previous number's identity and owner rights go too, as on logout.
            prefs.edit().remove(KEY_ACCOUNT_USER_ID).remove(KEY_ACCOUNT_TOKEN).remove(KEY_ACCOUNT_ROLE)
                .remove(KEY_ACCOUNT_BLOCKED).remove(KEY_OWNER_PHONE).remove(KEY_OWNER_VERIFIED).apply()
            authToken = null
        }

        // Bring back this number's stashed data, if any.
        restoreAccountData(phone)

        prefs.edit()
            .putString(KEY_ACCOUNT_PHONE, phone)
            .apply { if (!name.isNullOrBlank()) putString(KEY_USER_NAME, name) }
            .apply { if (userId != null) putLong(KEY_ACCOUNT_USER_ID, userId) }
            .apply { if (token != null) putString(KEY_ACCOUNT_TOKEN, token) }
            .apply { if (role != null) putString(KEY_ACCOUNT_ROLE, role) }
            .apply()
        if (token != null) authToken = token
        signedIn.value = true

        // A logged-in account counts as a verified guest; an owner-role
        // account is also marked owner-verified.
        startGuestVerification(phone)
        confirmGuestVerified()
        if (role == "owner") {
            prefs.edit().putBoolean(KEY_OWNER_VERIFIED, true).apply()
            if (getOwnerPhone().isNullOrBlank()) prefs.edit().putString(KEY_OWNER_PHONE, phone).apply()
        }
    }

    fun getAccountPhone(): String? = prefs.getString(KEY_ACCOUNT_PHONE, null)
    fun getAccountUserId(): Long? = if (prefs.contains(KEY_ACCOUNT_USER_ID)) prefs.getLong(KEY_ACCOUNT_USER_ID, 0L) else null

    /** Last known account role, null if none saved. */
    fun getAccountRole(): String? = prefs.getString(KEY_ACCOUNT_ROLE, null)

    fun hasAccount(): Boolean = !getAccountPhone().isNullOrBlank()

    /** Block flag, refreshed on every account sync. */
    fun isAccountBlocked(): Boolean = prefs.getBoolean(KEY_ACCOUNT_BLOCKED, false)
    fun setAccountBlocked(blocked: Boolean) { prefs.edit().putBoolean(KEY_ACCOUNT_BLOCKED, blocked).apply() }

    fun logout() {
        // Stash this account's private data under its phone key so it comes
        // back intact the next time THIS number logs in.
        getAccountPhone()?.takeIf { it.isNotBlank() }?.let { stashAccountData(it) }
        getBookingRequests().forEach { BookingReminders.cancelCheckInReminder(appContext, it) }
        clearAccountScopedData()
        prefs.edit()
            .remove(KEY_ACCOUNT_PHONE)
            .remove(KEY_ACCOUNT_USER_ID)
            .remove(KEY_ACCOUNT_TOKEN)
            .remove(KEY_ACCOUNT_ROLE)
            .remove(KEY_ACCOUNT_BLOCKED)
            .remove(KEY_OWNER_PHONE)
            .remove(KEY_OWNER_VERIFIED)
            .remove(KEY_GUEST_PHONE)
            .remove(KEY_GUEST_VERIFIED)
            .remove(KEY_USER_NAME)
            .apply()
        authToken = null
        signedIn.value = false
    }

    /** Snapshot key for a phone number (digits only, stable). */
    private fun accountKey(phone: String) =
        "acct_snapshot_" + phone.filter { it.isDigit() }

    private fun stashAccountData(phone: String) {
        val snapshot = buildSnapshot(accountScopedKeys)
        if (snapshot.isEmpty()) return
        prefs.edit().putString(accountKey(phone), gson.toJson(snapshot)).apply()
    }

    private fun clearAccountScopedData() {
        val editor = prefs.edit()
        accountScopedKeys.forEach { editor.remove(it) }
        editor.remove(KEY_SEEN_OWNER_BOOKINGS) // owner-side baseline — per account
        editor.apply()
    }

    private fun restoreAccountData(phone: String) {
        val json = prefs.getString(accountKey(phone), null) ?: return
        val snapshot: Map<String, SnapshotEntry> = try {
            gson.fromJson<Map<String, SnapshotEntry>>(json, object : TypeToken<Map<String, SnapshotEntry>>() {}.type)
        } catch (_: Exception) { return } ?: return
        applySnapshot(snapshot)
    }

    /**
     * Writes single values only into keys that are currently EMPTY (never
     * overwrites present values) and merges sets into the present ones — the
     * user's fresh local data always wins over an old stash; server data
     * arrives later through applyAccountSync.
     */
    private fun applySnapshot(snapshot: Map<String, SnapshotEntry>) {
        val editor = prefs.edit()
        snapshot.forEach { (key, entry) ->
            if (key !in accountScopedKeys) return@forEach
            when (entry.type) {
                "s" -> if (!prefs.contains(key)) editor.putString(key, entry.value as? String)
                "b" -> if (!prefs.contains(key)) editor.putBoolean(key, entry.value as? Boolean ?: false)
                "l" -> if (!prefs.contains(key)) editor.putLong(key, (entry.value as? Number)?.toLong() ?: 0L)
                "set" -> {
                    val stashed = (entry.value as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    val existing = prefs.getStringSet(key, emptySet()) ?: emptySet()
                    editor.putStringSet(key, existing + stashed)
                }
            }
        }
        editor.apply()
        // Restored paid bookings get their reminders back.
        syncCheckInReminders()
    }

    /** Reads the given SharedPreferences values, tagged by their runtime type. */
    private fun buildSnapshot(keys: List<String>): HashMap<String, SnapshotEntry> {
        val all = prefs.all
        val out = HashMap<String, SnapshotEntry>()
        keys.forEach { key ->
            when (val raw = all[key]) {
                is String -> out[key] = SnapshotEntry("s", raw)
                is Boolean -> out[key] = SnapshotEntry("b", raw)
                is Long -> out[key] = SnapshotEntry("l", raw)
                is Int -> out[key] = SnapshotEntry("l", raw.toLong())
                is Set<*> -> out[key] = SnapshotEntry("set", raw.filterIsInstance<String>())
            }
        }
        return out
    }

    // ── Listing requests (local) ─────────────────────────────────────────────

    fun getListingRequests(): List<ListingRequest> {
        val json = prefs.getString(KEY_LISTING_REQUESTS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<ListingRequest>>() {}.type
            (gson.fromJson<List<ListingRequest>>(json, type) ?: emptyList()).sortedByDescending { it.createdAt }
        } catch (_: Exception) { emptyList() }
    }

    fun addListingRequest(request: ListingRequest) {
        val list = getListingRequests() + request
        prefs.edit().putString(KEY_LISTING_REQUESTS, gson.toJson(list)).apply()
    }

    fun updateListingRequest(updated: ListingRequest) {
        val list = getListingRequests().map { if (it.id == updated.id) updated else it }
        prefs.edit().putString(KEY_LISTING_REQUESTS, gson.toJson(list)).apply()
    }

    // ── Verification ─────────────────────────────────────────────────────────

    fun getOwnerPhone(): String? = prefs.getString(KEY_OWNER_PHONE, null)

    fun isOwnerVerified(): Boolean = prefs.getBoolean(KEY_OWNER_VERIFIED, false)

    fun startOwnerVerification(phone: String) {
        prefs.edit().putString(KEY_OWNER_PHONE, phone).putBoolean(KEY_OWNER_VERIFIED, false).apply()
    }

    fun confirmOwnerVerified() { prefs.edit().putBoolean(KEY_OWNER_VERIFIED, true).apply() }

    fun getGuestPhone(): String? = prefs.getString(KEY_GUEST_PHONE, null)

    fun isGuestVerified(): Boolean = prefs.getBoolean(KEY_GUEST_VERIFIED, false)

    fun startGuestVerification(phone: String) {
        prefs.edit().putString(KEY_GUEST_PHONE, phone).putBoolean(KEY_GUEST_VERIFIED, false).apply()
    }

    fun confirmGuestVerified() { prefs.edit().putBoolean(KEY_GUEST_VERIFIED, true).apply() }

    // ── Profile ──────────────────────────────────────────────────────────────

    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)
    fun setUserName(name: String) { prefs.edit().putString(KEY_USER_NAME, name).apply() }

    fun getNickname(): String? = prefs.getString(KEY_NICKNAME, null)
    fun setNickname(nickname: String) { prefs.edit().putString(KEY_NICKNAME, nickname).apply() }

    fun isNickAuto(): Boolean = prefs.getBoolean("suhbat_nick_auto", false)
    fun setNickAuto(v: Boolean) { prefs.edit().putBoolean("suhbat_nick_auto", v).apply() }

    fun getBalance(): Long = prefs.getLong(KEY_BALANCE, 0L)
    fun setBalance(balance: Long) { prefs.edit().putLong(KEY_BALANCE, balance).apply() }

    fun isTelegramLinked(): Boolean = prefs.getBoolean(KEY_TELEGRAM_LINKED, false)
    fun setTelegramLinked(linked: Boolean) { prefs.edit().putBoolean(KEY_TELEGRAM_LINKED, linked).apply() }

    fun getFcmToken(): String? = prefs.getString(KEY_FCM_TOKEN, null)

    fun setFcmToken(token: String?) {
        val editor = prefs.edit()
        if (!token.isNullOrBlank()) editor.putString(KEY_FCM_TOKEN, token) else editor.remove(KEY_FCM_TOKEN)
        editor.apply()
    }

    fun isAnyVerified(): Boolean = isOwnerVerified() || isGuestVerified()

    fun getVerifiedPhone(): String? = getOwnerPhone() ?: getGuestPhone()

    fun getOwnerCardNumber(): String? = prefs.getString(KEY_OWNER_CARD, null)

    fun setOwnerCardNumber(card: String?) {
        val editor = prefs.edit()
        if (!card.isNullOrBlank()) editor.putString(KEY_OWNER_CARD, card) else editor.remove(KEY_OWNER_CARD)
        editor.apply()
    }

    // Property forms of the accessors above, for the callers that use them (JVM names kept apart).
    @get:JvmName("accountUserIdValue") val accountUserId: Long? get() = getAccountUserId()
    @get:JvmName("accountPhoneValue") val accountPhone: String? get() = getAccountPhone()
    @get:JvmName("accountRoleValue") val accountRole: String? get() = getAccountRole()
    @get:JvmName("verifiedPhoneValue") val verifiedPhone: String? get() = getVerifiedPhone()
    @get:JvmName("ownerPhoneValue") val ownerPhone: String? get() = getOwnerPhone()
    @get:JvmName("balanceValue") val balance: Long get() = getBalance()
    @get:JvmName("listingRequestsValue") val listingRequests: List<ListingRequest> get() = getListingRequests()
    @get:JvmName("isOwnerVerifiedValue") val isOwnerVerified: Boolean get() = isOwnerVerified()
    @get:JvmName("isPriceAlertsEnabledValue") val isPriceAlertsEnabled: Boolean get() = isPriceAlertsEnabled()
    @get:JvmName("isTelegramLinkedValue") @set:JvmName("isTelegramLinkedAssign")
    var isTelegramLinked: Boolean get() = isTelegramLinked(); set(v) = setTelegramLinked(v)
    @get:JvmName("fcmTokenValue") @set:JvmName("fcmTokenAssign")
    var fcmToken: String? get() = getFcmToken(); set(v) = setFcmToken(v)
    @get:JvmName("userNameValue") @set:JvmName("userNameAssign")
    var userName: String? get() = getUserName(); set(v) = setUserName(v.orEmpty())
    @get:JvmName("nicknameValue") @set:JvmName("nicknameAssign")
    var nickname: String? get() = getNickname(); set(v) = setNickname(v.orEmpty())
    @get:JvmName("nickAutoValue") @set:JvmName("nickAutoAssign")
    var nickAuto: Boolean get() = isNickAuto(); set(v) = setNickAuto(v)

    // ── Settings ─────────────────────────────────────────────────────────────

    /** null = follow the system theme. */
    fun getDarkModeOverride(): Boolean? =
        if (!prefs.contains(KEY_DARK_MODE)) null else prefs.getBoolean(KEY_DARK_MODE, false)

    fun setDarkModeOverride(enabled: Boolean?) {
        val editor = prefs.edit()
        if (enabled == null) editor.remove(KEY_DARK_MODE) else editor.putBoolean(KEY_DARK_MODE, enabled)
        editor.apply()
        darkModeOverride.value = enabled
    }

    // ── Backup ───────────────────────────────────────────────────────────────

    /** JSON backup of the current account's data, null when not logged in. */
    fun exportBackupJson(): String? {
        val phone = getAccountPhone()?.takeIf { it.isNotBlank() } ?: return null
        val payload = mapOf(
            "app" to "quadania",
            "v" to 1,
            "phone" to phone,
            "data" to buildSnapshot(backupKeys),
        )
        return gson.toJson(payload)
    }

    /**
     * Applies a backup right away for the same logged-in account, or stashes
     * it under its phone key to be restored on that number's next login.
     */
    fun importBackupJson(json: String): BackupResult {
        return try {
            val root = gson.fromJson(json, JsonObject::class.java)
            if (root.get("app")?.asString != "quadania") return BackupResult.INVALID
            val phone = root.get("phone")?.asString?.takeIf { it.isNotBlank() } ?: return BackupResult.INVALID
            val data = root.getAsJsonObject("data") ?: return BackupResult.INVALID
            val snapshot = gson.fromJson<Map<String, SnapshotEntry>>(
                data,
                object : TypeToken<Map<String, SnapshotEntry>>() {}.type,
            ) ?: return BackupResult.INVALID
            val filtered = snapshot.filterKeys { it in backupKeys }
            val current = getAccountPhone()
            if (!current.isNullOrBlank()) {
                if (accountKey(current) == accountKey(phone)) {
                    applySnapshot(filtered)
                    syncCheckInReminders()
                    BackupResult.RESTORED_NOW
                } else {
                    BackupResult.WRONG_ACCOUNT
                }
            } else {
                // Merged into this number's stash, so what backups leave out (avatar, card, balance) stays.
                val stash = prefs.getString(accountKey(phone), null)?.let {
                    runCatching { gson.fromJson<Map<String, SnapshotEntry>>(it, object : TypeToken<Map<String, SnapshotEntry>>() {}.type) }.getOrNull()
                }.orEmpty()
                prefs.edit().putString(accountKey(phone), gson.toJson(stash + filtered)).apply()
                BackupResult.RESTORED_ON_LOGIN
            }
        } catch (_: Exception) { BackupResult.INVALID }
    }

    fun isOnboardingDone(): Boolean = prefs.getBoolean(KEY_ONBOARDING_DONE, false)
    fun setOnboardingDone() { prefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply() }

    fun getLanguage(): String = prefs.getString(KEY_LANGUAGE, "uz") ?: "uz"

    fun setLanguage(code: String) {
        prefs.edit().putString(KEY_LANGUAGE, code).apply()
        language.value = code
    }

    // ── Chat unread state ────────────────────────────────────────────────────

    private fun chatKey(dachaId: Int, otherTid: Long): String = "$dachaId:$otherTid"

    /** chat key → lastAt of the last message the user has seen. */
    private fun chatSeenMap(): Map<String, String> {
        val json = prefs.getString(KEY_CHAT_SEEN, null) ?: return emptyMap()
        return try {
            gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type) ?: emptyMap()
        } catch (_: Exception) { emptyMap() }
    }

    fun isChatUnread(thread: ChatThread): Boolean {
        if (thread.lastFromMe) return false
        val lastAt = thread.lastAt
        return !lastAt.isNullOrBlank() &&
            chatSeenMap()[chatKey(thread.dachaId, thread.otherTid)] != thread.lastAt
    }

    /** chat key → incoming message count at the moment the chat was last seen. */
    private fun chatSeenCounts(): Map<String, Int> {
        val json = prefs.getString("chat_seen_cnt", null) ?: return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, Double>>(json, object : TypeToken<Map<String, Double>>() {}.type)
                .mapValues { it.value.toInt() }
        }.getOrDefault(emptyMap())
    }

    fun unreadMessages(thread: ChatThread): Int {
        if (!isChatUnread(thread)) return 0
        val seen = chatSeenCounts()[chatKey(thread.dachaId, thread.otherTid)] ?: 0
        return (thread.inCount - seen).coerceAtLeast(1)
    }

    fun markChatSeen(thread: ChatThread) {
        prefs.edit()
            .putString(
                "chat_seen_cnt",
                gson.toJson(chatSeenCounts() + (chatKey(thread.dachaId, thread.otherTid) to thread.inCount)),
            )
            .apply()
        val lastAt = thread.lastAt ?: return
        val map = chatSeenMap() + (chatKey(thread.dachaId, thread.otherTid) to lastAt)
        prefs.edit().putString(KEY_CHAT_SEEN, gson.toJson(map)).apply()
        updateUnreadCount(null)
    }

    /** Recounts unread messages; null reuses the last known thread list. */
    fun updateUnreadCount(threads: List<ChatThread>?) {
        if (threads != null) lastThreads = threads
        chatUnreadCount.value = lastThreads.sumOf { unreadMessages(it) }
    }

    // ── Owner bookings / price alerts ────────────────────────────────────────

    fun getSeenOwnerBookings(): Set<String> = prefs.getStringSet(KEY_SEEN_OWNER_BOOKINGS, null) ?: emptySet()

    fun hasOwnerBookingBaseline(): Boolean = prefs.contains(KEY_SEEN_OWNER_BOOKINGS)

    fun setSeenOwnerBookings(keys: Set<String>) {
        prefs.edit().putStringSet(KEY_SEEN_OWNER_BOOKINGS, keys).apply()
    }

    fun isPriceAlertsEnabled(): Boolean = prefs.getBoolean(KEY_PRICE_ALERTS, true)

    fun setPriceAlertsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PRICE_ALERTS, enabled).apply()
    }

    fun getKnownPrices(): Map<Int, Long> {
        val json = prefs.getString(KEY_KNOWN_PRICES, null) ?: return emptyMap()
        return try {
            val raw = gson.fromJson<Map<String, Long>>(json, object : TypeToken<Map<String, Long>>() {}.type)
            raw?.mapNotNull { (key, price) -> key.toIntOrNull()?.let { it to price.toLong() } }?.toMap() ?: emptyMap()
        } catch (_: Exception) { emptyMap() }
    }

    fun setKnownPrices(prices: Map<Int, Long>) {
        prefs.edit().putString(KEY_KNOWN_PRICES, gson.toJson(prices.mapKeys { it.key.toString() })).apply()
    }

    fun isAppLockEnabled(): Boolean = prefs.getBoolean(KEY_APP_LOCK_ENABLED, false)

    fun setAppLockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_APP_LOCK_ENABLED, enabled).apply()
        appLockEnabled.value = enabled
    }

    // ── Saved searches / recently viewed / cache ─────────────────────────────

    fun getSavedSearches(): List<SavedSearch> {
        val json = prefs.getString(KEY_SAVED_SEARCHES, null) ?: return emptyList()
        return try {
            gson.fromJson<List<SavedSearch>>(json, object : TypeToken<List<SavedSearch>>() {}.type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /** Newest first; a search with the same name is replaced; at most 8 are kept. */
    fun saveSearch(s: SavedSearch) {
        val list = (listOf(s) + getSavedSearches().filter { it.name != s.name }).take(8)
        prefs.edit().putString(KEY_SAVED_SEARCHES, gson.toJson(list)).apply()
    }

    fun deleteSavedSearch(name: String) {
        prefs.edit().putString(KEY_SAVED_SEARCHES, gson.toJson(getSavedSearches().filter { it.name != name })).apply()
    }

    fun getRecentlyViewedIds(): List<Int> {
        val json = prefs.getString(KEY_RECENTLY_VIEWED, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<Int>>() {}.type
            gson.fromJson<List<Int>>(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /** Moves [dachaId] to the front; at most 12 ids are kept. */
    fun recordViewed(dachaId: Int) {
        val list = (listOf(dachaId) + getRecentlyViewedIds().filter { it != dachaId }).take(12)
        prefs.edit().putString(KEY_RECENTLY_VIEWED, gson.toJson(list)).apply()
    }

    fun getCachedDachalar(): List<Dacha> {
        val json = prefs.getString(KEY_CACHED_DACHALAR, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<Dacha>>() {}.type
            gson.fromJson<List<Dacha>>(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /** An empty list never replaces the cache. */
    fun setCachedDachalar(list: List<Dacha>) {
        if (list.isEmpty()) return
        prefs.edit().putString(KEY_CACHED_DACHALAR, gson.toJson(list)).apply()
    }

    fun getReviewPromptDismissedIds(): Set<String> =
        prefs.getStringSet(KEY_REVIEW_PROMPT_DISMISSED, emptySet()) ?: emptySet()

    fun dismissReviewPrompt(bookingId: String) {
        prefs.edit().putStringSet(KEY_REVIEW_PROMPT_DISMISSED, getReviewPromptDismissedIds() + bookingId).apply()
    }

    // ── Server sync (idempotent) ────────────────────────────────────────────

    /**
     * Merges a server sync payload into local state WITHOUT creating duplicates:
     *  - bookings: matched by remoteBookingId, else added with id "remote-<serverId>"
     *  - listings: matched by remoteId, else added with id "remote-<serverId>"
     *  - favourites: union by dachaId
     *  - role: saved whenever the server sends one
     */
    fun applyAccountSync(
        role: String?,
        favoriteDachaIds: List<Int>,
        bookings: List<SyncBooking>,
        listings: List<Dacha>,
        blocked: Boolean = false,
        balance: Long? = null,
        telegramLinked: Boolean = false,
    ) {
        setAccountBlocked(blocked)
        if (balance != null) setBalance(balance)
        setTelegramLinked(telegramLinked)

        // Owner role → owner-verified, with the owner phone filled in if missing.
        if (role == "owner") {
            prefs.edit().putBoolean(KEY_OWNER_VERIFIED, true).apply()
            val phone = getOwnerPhone() ?: getAccountPhone()
            if (!phone.isNullOrBlank()) prefs.edit().putString(KEY_OWNER_PHONE, phone).apply()
        }
        if (!role.isNullOrBlank()) prefs.edit().putString(KEY_ACCOUNT_ROLE, role).apply()

        // Favourites — union (local-only not yet pushed favourites survive).
        prefs.edit().putStringSet(KEY_FAVORITES, (getFavoriteIds() + favoriteDachaIds).map { it.toString() }.toSet()).apply()

        // Bookings — keyed by remoteBookingId.
        val localBookings = getBookingRequests().toMutableList()
        for (sb in bookings) {
            val status = mapSyncBookingStatus(sb.status, sb.paymentStatus)
            val idx = localBookings.indexOfFirst { it.remoteBookingId == sb.id }
            if (idx >= 0) {
                val existing = localBookings[idx]
                localBookings[idx] = existing.copy(
                    status = status,
                    paidAmount = sb.paidAmount ?: existing.paidAmount,
                    reviewNote = sb.paymentNote ?: existing.reviewNote,
                )
                continue
            }
            localBookings.add(
                BookingRequest(
                    id = "remote-${sb.id}",
                    dachaId = sb.dachaId,
                    dachaName = sb.dachaName ?: "Dacha",
                    checkIn = sb.checkin ?: "",
                    checkOut = sb.checkout ?: "",
                    nights = sb.nights,
                    totalPrice = sb.total,
                    guests = sb.guests,
                    ownerPhone = null,
                    createdAt = parseSqliteDatetime(sb.createdAt),
                    status = status,
                    remoteBookingId = sb.id,
                ),
            )
        }
        prefs.edit().putString(KEY_BOOKINGS, gson.toJson(localBookings)).apply()
        syncCheckInReminders(localBookings)

        // Listings — keyed by remoteId.
        val localListings = getListingRequests().toMutableList()
        for (l in listings) {
            val status = mapDachaStatus(l.status)
            val idx = localListings.indexOfFirst { it.remoteId == l.id }
            if (idx >= 0) {
                localListings[idx] = localListings[idx].copy(status = status)
            } else {
                localListings.add(
                    ListingRequest(
                        id = "remote-${l.id}",
                        name = l.name,
                        location = l.location,
                        price = l.priceDay ?: l.price ?: 0L,
                        capacity = l.capacity,
                        rooms = l.rooms,
                        phone = l.phone ?: "",
                        description = l.description,
                        photoCount = l.photos.size,
                        createdAt = System.currentTimeMillis(),
                        status = status,
                        remoteId = l.id
                    )
                )
            }
        }
        prefs.edit().putString(KEY_LISTING_REQUESTS, gson.toJson(localListings)).apply()
    }

    /** Server dacha status → local listing status. */
    private fun mapDachaStatus(status: String?): String = when (status) {
        "active" -> "approved"
        "rejected", "inactive" -> "rejected"
        else -> "pending"
    }

    /** Favourites that the server doesn't know about yet. */
    fun localOnlyFavoriteIds(serverDachaIds: List<Int>): Set<Int> =
        getFavoriteIds() - serverDachaIds.toSet()

    /** Server booking + payment status → local booking status. */
    private fun mapSyncBookingStatus(status: String?, paymentStatus: String?): String = when {
        paymentStatus == "paid" || status == "confirmed" -> "paid"
        paymentStatus == "rejected" -> "rejected"
        status == "rejected" -> "rejected"
        status == "expired" -> "expired"
        paymentStatus == "review" -> "awaiting_review"
        else -> "pending"
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC → epoch millis; now when missing or unparsable. */
    private fun parseSqliteDatetime(s: String?): Long {
        if (s.isNullOrBlank()) return System.currentTimeMillis()
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(s)?.time ?: System.currentTimeMillis()
        } catch (_: Exception) { System.currentTimeMillis() }
    }

    enum class BackupResult { RESTORED_NOW, RESTORED_ON_LOGIN, WRONG_ACCOUNT, INVALID }

    data class SavedSearch(
        val name: String,
        val region: String,
        val capacity: String,
        val priceBucket: String,
        val amenities: List<String>,
        val minRating: Double,
        val minRooms: Int,
        val onlyFreeToday: Boolean,
    )

    /** One stashed preference value; type is "s", "b", "l" or "set". */
    private data class SnapshotEntry(val type: String, val value: Any?)

    companion object {
        private const val KEY_ACCOUNT_BLOCKED = "account_blocked"
        private const val KEY_ACCOUNT_PHONE = "account_phone"
        private const val KEY_ACCOUNT_ROLE = "account_role"
        private const val KEY_ACCOUNT_TOKEN = "account_token"
        private const val KEY_ACCOUNT_USER_ID = "account_user_id"
        private const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
        private const val KEY_AVATAR_URI = "profile_avatar_uri"
        private const val KEY_BALANCE = "wallet_balance"
        private const val KEY_BOOKINGS = "booking_requests"
        private const val KEY_CACHED_DACHALAR = "cached_dachalar"
        private const val KEY_CHAT_SEEN = "chat_seen"
        private const val KEY_DARK_MODE = "dark_mode_override"
        private const val KEY_FAVORITES = "favorite_ids"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_GUEST_PHONE = "guest_phone"
        private const val KEY_GUEST_VERIFIED = "guest_verified"
        private const val KEY_KNOWN_PRICES = "known_prices"
        private const val KEY_LANGUAGE = "app_language"
        private const val KEY_LISTING_REQUESTS = "listing_requests"
        private const val KEY_NICKNAME = "suhbat_nickname"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
        private const val KEY_OWNER_CARD = "owner_card_number"
        private const val KEY_OWNER_PHONE = "owner_phone"
        private const val KEY_OWNER_VERIFIED = "owner_verified"
        private const val KEY_PRICE_ALERTS = "price_alerts_enabled"
        private const val KEY_RECENTLY_VIEWED = "recently_viewed_ids"
        private const val KEY_REVIEW_PROMPT_DISMISSED = "review_prompt_dismissed"
        private const val KEY_SAVED_SEARCHES = "saved_searches"
        private const val KEY_SEEN_OWNER_BOOKINGS = "seen_owner_bookings"
        private const val KEY_TELEGRAM_LINKED = "telegram_linked"
        private const val KEY_USER_NAME = "user_display_name"

        @Volatile
        private var instance: LocalStore? = null

        @Volatile
        var authToken: String? = null

        val darkModeOverride = MutableStateFlow<Boolean?>(null)
        val appLockEnabled = MutableStateFlow(false)
        val chatUnreadCount = MutableStateFlow(0)
        val clubUnreadCount = MutableStateFlow(0)
        /** hasAccount(), for screens that show or hide things with the account. */
        val signedIn = MutableStateFlow(false)
        val language = MutableStateFlow("uz")

        fun get(context: Context): LocalStore =
            instance ?: synchronized(this) {
                instance ?: LocalStore(context).also { store ->
                    instance = store
                    authToken = store.getAccountToken()
                    darkModeOverride.value = store.getDarkModeOverride()
                    appLockEnabled.value = store.isAppLockEnabled()
                    signedIn.value = store.hasAccount()
                    language.value = store.getLanguage()
                }
            }
    }
}

private const val PREFS_NAME = "quadania_local"

/**
 * Qurilma ichidagi shifrlangan prefs.
 *
 * security-crypto xato bersa, oddiy (shifrlanmagan) prefs ga qaytamiz.
 */
fun createPrefs(context: Context): SharedPreferences {
    // Any failure while building the master key or the encrypted prefs lands in getOrElse, so this
    // call always returns usable prefs.
    return runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }.getOrElse { error ->
        Log.w("LocalStore", "EncryptedSharedPreferences unavailable, falling back to plain prefs", error)
        // Same PREFS_NAME as the encrypted branch, but values here are stored unencrypted;
        // MODE_PRIVATE limits the file to this app.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
