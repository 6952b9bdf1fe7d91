/*
 * Holds the state of one dacha's detail screen in a single StateFlow of DetailUiState, and every
 * method changes it by copying the current value. load starts three separate coroutines: a view
 * ping, the day prices, and the dacha together with its reviews. Their results can arrive in any
 * order, and each one merges into whatever state is current when it lands. Booking takes two
 * steps: confirmBooking checks the chosen dates and stores a local BookingRequest, then
 * sendBookingRequestToOwner marks it sent, notifies the guest, messages the owner and posts it to
 * the server. Favorites, reviews and chat questions use the same state, with LocalStore supplying
 * the saved name, verified phone and account id.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.BookDachaRequest
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.SubmitReviewRequest
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.DateUtils
import com.quadania.app.util.ErrorReporter
import com.quadania.app.util.NotificationHelper

import java.util.Calendar
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Bir daxo uchun batafsil ko'rish state'i:
 *   - daxo ma'lumoti + sharhlar
 *   - joriy tanlangan check-in / check-out sanalari
 *   - favorite holati
 */
class DetailViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = DachaRepository()
    /**
     * Local persistence for favorites, viewed history, booking requests and the user's identity,
     * which the methods below read and write.
     */
    private val store = LocalStore.get(application)

    /**
     * Each update reads _state.value and writes a modified copy, so fields set by one method or
     * coroutine survive updates made by the others.
     */
    private val _state = MutableStateFlow(DetailUiState())
    val state: StateFlow<DetailUiState> = _state.asStateFlow()

    /**
     * A cached dacha is shown right away and is also the fallback when the server list has no
     * entry with this id.
     */
    fun load(dachaId: Int, cached: Dacha? = null) {
        // Ko'rishni serverga qayd etamiz.
        viewModelScope.launch { repository.pingDachaView(dachaId) }
        // Recorded locally and synchronously, unlike the server ping above, which runs in its own
        // coroutine.
        store.recordViewed(dachaId)
        viewModelScope.launch {
            // Kunlik narxlar (sana -> narx).
            val overrides = repository.getDayPrices(dachaId)
                .associate { it.date to it.price }
            // Maps each date string to its override price; if the server returns the same date
            // twice, associate keeps the last price.
            _state.value = _state.value.copy(dayPrices = overrides)
        }
        viewModelScope.launch {
            // Clears any earlier error and shows the cached dacha while loading; the favorite flag
            // comes only from the local store.
            _state.value = _state.value.copy(loading = true, error = null, dacha = cached,
                isFavorite = store.isFavorite(dachaId))
            runCatching {
                // Fetches the whole list and searches it by id; d can still be null when neither
                // the list nor the cache has the dacha.
                val d = repository.listDachalar().firstOrNull { it.id == dachaId } ?: cached
                val r = repository.reviewsFor(dachaId)
                // An exception from either call skips onSuccess, so the state keeps the cached
                // dacha and gets an error message instead.
                d to r
            }.onSuccess { (d, r) ->
                _state.value = _state.value.copy(loading = false, dacha = d, reviews = r)
            }.onFailure { e ->
                ErrorReporter.report("Detail", e)
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Xatolik yuz berdi")
            }
        }
    }

    /** Favorite'ga qo'sh/ayir — instant UI + persist + remote sync. */
    fun toggleFavorite() {
        // Does nothing until a dacha has loaded.
        val d = _state.value.dacha ?: return
        // The local toggle returns the new flag, and the UI shows it at once, whatever happens
        // with the remote sync.
        val now = store.toggleFavorite(d.id)
        _state.value = _state.value.copy(isFavorite = now)
        // Remote sync (faqat login bo'lganda).
        store.accountUserId?.let { uid ->
            viewModelScope.launch { repository.toggleFavoriteRemote(uid, d.id, now) }
        }
    }

    fun setCheckIn(cal: Calendar) {
        val s = DateUtils.format(cal)
        // A check-out that is not strictly after the new check-in is replaced by the day after it;
        // the Calendar is cloned so the caller's instance is not shifted by a day.
        val value = _state.value
        // CheckIn o'zgarsa CheckOut avvalgisi bilan kesishadi — tekshiramiz
        val out = if (value.checkOut != null && value.checkOut > s) value.checkOut
                  else DateUtils.format((cal.clone() as Calendar).apply {
                      // next day default
                      add(Calendar.DAY_OF_MONTH, 1)
                  })
        _state.value = value.copy(checkIn = s, checkOut = out, bookingError = null)
    }

    fun setCheckOut(cal: Calendar) {
        // No ordering check here; if check-out ends up on or before check-in, confirmBooking
        // rejects it because nights is zero or less.
        _state.value = _state.value.copy(checkOut = DateUtils.format(cal), bookingError = null)
    }

    /** Tayyor sana oralig'ini qo'llash */
    fun applyDates(from: String, to: String) {
        // Accepts the strings as given, with the same reliance on confirmBooking's checks.
        _state.value = _state.value.copy(checkIn = from, checkOut = to, bookingError = null)
    }

    /**
     * Clamped to 1..50, so 0 becomes 1 and 80 becomes 50.
     */
    fun setGuests(guests: Int) { _state.value = _state.value.copy(guests = guests.coerceIn(1, 50)) }

    /** Eng yaqin bo'sh sanani avto-tanlash */
    fun applySuggestedDates() {
        val d = _state.value.dacha ?: return
        // Selects a one-night stay starting at the dacha's next free date.
        val from = d.nextFreeDate()
        val to = DateUtils.addDays(from, 1)
        _state.value = _state.value.copy(checkIn = from, checkOut = to, bookingError = null)
    }

    /**
     * Tanlangan brondan so'rov yaratadi va lokal saqlaydi. Sana band bo'lsa —
     * xato qaytaradi, brondon qilinmaydi.
     */
    fun confirmBooking(): BookingRequest? {
        // Works from one snapshot, so the error and success writes below are copies of this
        // snapshot.
        val s = _state.value
        val d = s.dacha ?: return null
        val ci = s.checkIn
        val co = s.checkOut
        // Covers a missing date as well as same-day or reversed ranges, where nights is zero or
        // less.
        if (ci == null || co == null || s.nights <= 0) {
            _state.value = s.copy(bookingError = "Sana tanlang")
            return null
        }
        // Refuses the booking if any date in the range is taken, and stores nothing.
        if (!d.isRangeFree(ci, co)) {
            _state.value = s.copy(bookingError = "Tanlangan sanalarda dacha band")
            return null
        }
        // A random UUID is used as the local id; the price and night count are taken from the
        // state as already computed.
        val req = BookingRequest(
            id = UUID.randomUUID().toString(),
            dachaId = d.id,
            dachaName = d.name,
            checkIn = ci,
            checkOut = co,
            nights = s.nights,
            totalPrice = s.totalPrice,
            guests = s.guests,
            ownerPhone = d.phone,
            createdAt = System.currentTimeMillis()
        )
        // Saved before it is returned, so the caller can pass it to sendBookingRequestToOwner.
        store.addBookingRequest(req)
        _state.value = s.copy(bookingError = null)
        return req
    }

    /**
     * Bron so'rovini egasiga yuboradi: lokal so'rovni yangilaydi, egasiga chat
     * xabari jo'natadi va serverga bron sifatida yozadi.
     */
    fun sendBookingRequestToOwner(booking: BookingRequest) {
        // Idempotent — agar avval yuborilgan bo'lsa, takror push/notify qilmaymiz.
        if (booking.sentToOwnerAt != null) return
        val now = System.currentTimeMillis()
        // The owner has 15 minutes to respond: now + 15 × 60,000 ms = now + 900,000 ms.
        val updated = booking.copy(sentToOwnerAt = now, respondByAt = now + 15 * 60_000L)
        // Persisted before any network call, so a later call with this stored copy stops at the
        // sentToOwnerAt guard.
        store.updateBookingRequest(updated)
        // Mehmon notification — yuborilganini tasdiqlaydi (push emas, lokal)
        NotificationHelper.notify(
            getApplication(),
            title = "Bron so'rovi yuborildi",
            body = "\"${updated.dachaName}\" uchun so'rovingiz egasiga yuborildi. Javobni shu yerdan kuting."
        )
        // Server chat orqali egasiga xabar.
        viewModelScope.launch {
            val msg = buildString {
                append("\uD83C\uDFE1 Yangi bron so'rovi: \"")
                append(updated.dachaName)
                append("\"\n")
                append("Kirish: "); append(updated.checkIn); append("\n")
                append("Chiqish: "); append(updated.checkOut)
                append(" (").append(updated.nights).append(" kecha)\n")
                append("Mehmonlar: "); append(updated.guests); append("\n")
                append("Jami: "); append(updated.totalPrice); append(" so'm\n")
                append("Mehmon shu ilova orqali javobingizni va to'lov uchun karta raqamingizni kutmoqda.")
            }
            // A failed owner message is ignored here: it is neither reported nor shown to the
            // guest.
            runCatching { repository.messageOwner(updated.dachaId, msg) }
        }
        // Serverga bron sifatida yozamiz (ism va tasdiqlangan telefon kerak).
        val name = store.userName
        // A server booking needs both a user name and a verified phone; without them only the
        // local request and the owner message go out.
        val phone = store.verifiedPhone
        if (!name.isNullOrBlank() && !phone.isNullOrBlank()) {
            viewModelScope.launch {
                runCatching {
                    // tid carries the account id, which is null for a guest who is not logged in.
                    repository.bookDacha(
                        dachaId = updated.dachaId,
                        request = BookDachaRequest(
                            tid     = store.accountUserId,
                            guestName = name,
                            guestPhone = phone,
                            checkin = updated.checkIn,
                            checkout = updated.checkOut,
                            guests  = updated.guests
                        )
                    )
                }.onSuccess { resp ->
                    if (resp.ok && resp.bookingId != null) {
                        // Saves the server's booking id onto the sent copy; an ok response with no
                        // bookingId changes nothing.
                        store.updateBookingRequest(updated.copy(remoteBookingId = resp.bookingId))
                    } else if (!resp.ok) {
                        // Server xatosi — mehmonga lokal notification.
                        NotificationHelper.notify(
                            getApplication(),
                            title = "Bron adminga yuborilmadi",
                            body  = resp.error ?: "Noma'lum server xatosi"
                        )
                    }
                }
                .onFailure { e ->
                    ErrorReporter.report("Detail", e)
                    // A thrown exception, such as a network failure, is reported and also shown to
                    // the guest as a local notification.
                    NotificationHelper.notify(
                        getApplication(),
                        title = "Bron adminga yuborilmadi",
                        body = e.message ?: "Tarmoq xatosi"
                    )
                }
            }
        } else {
            // Tells the guest that only the server booking step was skipped, and how to supply the
            // missing details.
            NotificationHelper.notify(
                getApplication(),
                title = "Bron adminga yuborilmadi",
                body  = "Ism yoki telefon topilmadi — Profil orqali qayta ro'yxatdan o'ting."
            )
        }
    }

    /**
     * Mehmon sharh va baho qoldiradi. Server rad etsa, xato matni va
     * notEligible holati state'ga yoziladi.
     */
    fun submitReview(text: String, stars: Int) {
        val d = _state.value.dacha ?: return
        val phone = store.verifiedPhone
        // Reviews need a verified phone; without one, the error is set and no request is sent.
        if (phone.isNullOrBlank()) {
            _state.value = _state.value.copy(reviewError = "Sharh qoldirish uchun avval ro'yxatdan o'ting")
            return
        }
        val trimmed = text.trim()
        // Length is checked after trimming, so "  ok " becomes "ok", which has length 2 and is
        // rejected.
        if (trimmed.length < 3) {
            _state.value = _state.value.copy(reviewError = "Sharh kamida 3 ta belgidan iborat bo'lishi kerak")
            return
        }
        // Clears the previous error and eligibility flag before the request, so stale feedback is
        // not shown while it runs.
        _state.value = _state.value.copy(reviewSubmitting = true, reviewError = null, reviewNotEligible = false)
        viewModelScope.launch {
            // The author name falls back to "Mehmon" when the saved name is missing or blank, and
            // stars are clamped to 1..5, so 0 becomes 1.
            val submit = SubmitReviewRequest(
                dachaId = d.id,
                authorName = store.userName?.takeIf { it.isNotBlank() } ?: "Mehmon",
                guestPhone = phone,
                text = text.trim(),
                stars = stars.coerceIn(1, 5),
                userId = store.accountUserId
            )
            val resp = repository.submitReview(submit)
            if (resp.ok) {
                // Reloads reviews after a successful submit; if the reload fails, the current list
                // is kept.
                val updated = runCatching { repository.reviewsFor(d.id) }
                    .getOrElse { _state.value.reviews }
                _state.value = _state.value.copy(
                    reviewSubmitting = false,
                    reviews = updated,
                    reviewSubmitted = true
                )
            } else {
                // A rejection stores the server's message and its notEligible flag for the UI.
                _state.value = _state.value.copy(
                    reviewSubmitting = false,
                    reviewError = resp.error ?: "Sharh yuborilmadi",
                    reviewNotEligible = resp.notEligible
                )
            }
        }
    }

    /** Dacha haqida savol: javobni yordamchi chat (api/chat) beradi. */
    fun askChat(question: String) {
        val d = _state.value.dacha ?: return
        // Clears the previous answer and error, and keeps the trimmed question for display.
        _state.value = _state.value.copy(askingChat = true, chatQuestion = question.trim(), chatAnswer = null, chatError = null)
        viewModelScope.launch {
            // The dacha's name is prefixed in quotes so the chat knows which dacha the question is
            // about.
            runCatching { repository.chat("\"${d.name}\": ${question.trim()}") }
                .onSuccess { _state.value = _state.value.copy(askingChat = false, chatAnswer = it.reply, chatError = it.error) }
                .onFailure { e -> _state.value = _state.value.copy(askingChat = false, chatError = e.message ?: "Javob olinmadi") }
        }
    }

    fun clearReviewFeedback() {
        // Resets all three review feedback fields together, so the UI can show the next submit's
        // outcome cleanly.
        _state.value = _state.value.copy(reviewError = null, reviewSubmitted = false, reviewNotEligible = false)
    }

    companion object {
        /** Har kecha uchun qo'shimcha mehmon to'lovi */
        const val EXTRA_GUEST_FEE_PER_NIGHT = 50_000L
    }
}
