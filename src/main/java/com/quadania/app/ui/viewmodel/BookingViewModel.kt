/*
 * Drives one dacha booking screen through a single StateFlow of BookingUiState: each method reads
 * _state.value, copies it with changes and assigns it back. Booking records move through the
 * status strings pending, awaiting_review, paid, rejected, cancelled and expired, and each status
 * change is written through store.updateBookingRequest. Payment submission first makes sure a
 * backend booking id exists, then sends the proof, then notifies. pollBookingStatus later applies
 * the admin's decision. Trip flags live in TripState and are also copied onto the booking so
 * loadActiveBooking can restore them.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.ADMIN_CARD_NUMBER
import com.quadania.app.data.model.BookDachaRequest
import com.quadania.app.data.model.BookingPaymentRequest
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.ErrorReporter
import com.quadania.app.util.ImageCodec
import com.quadania.app.util.NotificationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the booking flow: dacha load, messages to the owner, payment
 * review (admin-mediated), status polling, trip (road/routing) state, expiry.
 */
class BookingViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Distance in meters at or below which updateTripDistance marks arrival; 300f counts as
         * arrived, 300.5f does not.
         */
        const val ARRIVAL_THRESHOLD_METERS = 300f
    }

    private val repository = DachaRepository()
    /**
     * Local booking records and profile data; submitPaymentForReview and loadActiveBooking reread
     * bookings from here instead of trusting only the in-memory copy.
     */
    private val store = LocalStore.get(application)

    /**
     * Every writer copies the latest _state.value rather than an earlier captured snapshot, so
     * fields other writers changed are kept.
     */
    private val _state = MutableStateFlow(BookingUiState())
    val state: StateFlow<BookingUiState> = _state.asStateFlow()

    fun load(dachaId: Int, cached: Dacha? = null) {
        viewModelScope.launch {
            // The cached dacha is shown at once while the list loads.
            _state.value = _state.value.copy(loading = true, dacha = cached)
            runCatching {
                // The whole list is fetched and searched by id; if the id is absent the cached
                // dacha is kept instead of becoming null.
                repository.listDachalar().firstOrNull { it.id == dachaId } ?: cached
            }.onSuccess { dacha ->
                _state.value = _state.value.copy(loading = false, dacha = dacha)
            }.onFailure {
                // On failure the dacha stays at the cached value set when loading started.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun sendMessage(dachaId: Int, message: String) {
        // Blank or whitespace-only messages never reach the network and leave state untouched.
        if (message.isBlank()) return
        viewModelScope.launch {
            // The previous result is cleared so the screen does not show stale text while sending.
            _state.value = _state.value.copy(sendingMessage = true, messageResult = null)
            runCatching { repository.messageOwner(dachaId, message) }
                .onSuccess { resp ->
                    _state.value = _state.value.copy(sendingMessage = false,
                        messageResult = if (resp.ok) "Xabar yuborildi" else resp.error ?: "Yuborib bo'lmadi")
                }
                .onFailure { ex ->
                    ErrorReporter.report("Booking", ex)
                    // Thrown errors are reported, then their message, or a generic fallback, is
                    // shown as the result.
                    _state.value = _state.value.copy(sendingMessage = false,
                        messageResult = ex.message ?: "Xatolik")
                }
        }
    }

    /**
     * Submits the payment proof for admin review. The booking stays
     * "awaiting_review" until the admin's decision is picked up by
     * [pollBookingStatus].
     */
    fun submitPaymentForReview(
        guestName: String,
        payFull: Boolean,
        receiptUri: String?,
    ) {
        // The stored copy is read again: the detail screen saves the server's booking id after
        // this screen has loaded.
        val booking = _state.value.lastBooking?.let { b -> store.getBookingRequests().firstOrNull { it.id == b.id } ?: b } ?: return
        // Only pending or rejected bookings can be submitted, so a rejected proof can be sent
        // again; awaiting_review or paid bookings return silently.
        if (booking.status != "pending" && booking.status != "rejected") return
        // paymentSubmitting is set before the coroutine launches, so a second tap arriving before
        // the first finishes returns here.
        if (_state.value.paymentSubmitting) return

        // For the half option a total of 400000 gives 200000 now and 200000 on site.
        val payAmount = if (payFull) booking.totalPrice else booking.totalPrice / 2
        _state.value = _state.value.copy(paymentSubmitting = true, paymentSubmitError = null)

        viewModelScope.launch {
            // 1) Make sure the booking exists on the backend first.
            val remoteId = booking.remoteBookingId ?: run {
                // Create it from the stored name and phone.
                val name = store.getUserName()
                // Both name and phone are required to create the backend booking; if either is
                // missing the flow stops with a profile error and clears paymentSubmitting.
                val phone = store.getVerifiedPhone()
                if (name.isNullOrBlank() || phone.isNullOrBlank()) {
                    _state.value = _state.value.copy(
                        paymentSubmitting = false,
                        paymentSubmitError = "Ism yoki telefon topilmadi. Profil orqali qayta " +
                            "ro'yxatdan o'ting va qayta urinib ko'ring.",
                    )
                    return@launch
                }
                // bookingCreating marks the creation sub-step separately from the overall
                // submission.
                _state.value = _state.value.copy(bookingCreating = true)
                // Thrown errors become network error text, and both progress flags are cleared
                // before returning.
                val bookResp = runCatching {
                    repository.bookDacha(
                        dachaId = booking.dachaId,
                        request = BookDachaRequest(
                            tid = store.getAccountUserId(),
                            guestName = name,
                            guestPhone = phone,
                            checkin = booking.checkIn,
                            checkout = booking.checkOut,
                            guests = booking.guests,
                        ),
                    )
                }.getOrElse { ex ->
                    _state.value = _state.value.copy(
                        paymentSubmitting = false,
                        bookingCreating = false,
                        paymentSubmitError = "Tarmoq xatosi: ${ex.message ?: "server bilan bog'lanib bo'lmadi"}",
                    )
                    return@launch
                }
                // A response without a booking id counts as failure, because the payment request
                // needs that id.
                if (!bookResp.ok || bookResp.bookingId == null) {
                    _state.value = _state.value.copy(
                        paymentSubmitting = false,
                        bookingCreating = false,
                        paymentSubmitError = bookResp.error
                            ?: "Bron backendga yozilmadi. Qayta urinib ko'ring.",
                    )
                    return@launch
                }
                // The current state copy is used if it is still the same booking, so fields
                // changed meanwhile are not overwritten by the older snapshot. The remote id is
                // stored now, so a retry after a failed payment skips creation.
                val withId = (_state.value.lastBooking?.takeIf { it.id == booking.id } ?: booking)
                    .copy(remoteBookingId = bookResp.bookingId)
                store.updateBookingRequest(withId)
                _state.value = _state.value.copy(lastBooking = withId, bookingCreating = false)
                // This id becomes the value of the run block and so of remoteId.
                bookResp.bookingId
            }

            // 2) The receipt photo is sent as compressed base64 together with
            //    the payment data.
            val photoBase64 = if (receiptUri != null) readReceiptAsBase64(receiptUri) else null
            // photoExists and photoFailed separate "no receipt chosen" from "receipt chosen but
            // could not be read".
            val photoExists = receiptUri != null
            val photoFailed = photoExists && photoBase64 == null

            // 3) Tell the server the payment was submitted for review —
            //    metadata + photo in one request.
            val paymentResp = runCatching {
                // A blank guest name is sent as null.
                repository.submitBookingPayment(
                    remoteId, BookingPaymentRequest(
                        guestName = guestName.takeIf { it.isNotBlank() },
                        payFull = payFull,
                        photoBase64 = photoBase64,
                    ),
                )
            }.getOrElse { ex ->
                _state.value = _state.value.copy(
                    paymentSubmitting = false,
                    paymentSubmitError = "Tarmoq xatosi: ${ex.message ?: "chek yuborilmadi"}",
                )
                return@launch
            }
            // On any failure here the local status is untouched (still pending or rejected), so
            // the user may submit again.
            if (!paymentResp.ok) {
                _state.value = _state.value.copy(
                    paymentSubmitting = false,
                    paymentSubmitError = paymentResp.error
                        ?: "Server chekni qabul qilmadi. Qayta urinib ko'ring.",
                )
                return@launch
            }

            // The local record moves to awaiting_review only after the server accepted the proof;
            // reviewNote is cleared so an earlier rejection note no longer shows.
            val withProof = (_state.value.lastBooking?.takeIf { it.id == booking.id } ?: booking).copy(
                status = "awaiting_review",
                ownerCardNumber = ADMIN_CARD_NUMBER,
                guestFullName = guestName.takeIf { it.isNotBlank() },
                paidAmount = payAmount,
                receiptImageUri = receiptUri,
                submittedForReviewAt = System.currentTimeMillis(),
                reviewNote = null,
                remoteBookingId = remoteId,
            )
            store.updateBookingRequest(withProof)
            _state.value = _state.value.copy(lastBooking = withProof, paymentSubmitting = false,
                paymentSubmitError = null)

            // Shown after the record and state are updated, whether or not the photo arrived.
            NotificationHelper.notify(
                getApplication(),
                "To'lov tekshirilmoqda",
                "\"${withProof.dachaName}\" uchun chekingiz qabul qilindi. " +
                    "Admin tasdiqlagach manzil ochiladi.",
            )

            // Warn when the receipt photo did not reach the server.
            if (photoFailed || !paymentResp.photoOk) {
                // Raised when the photo could not be read locally or when the server reports
                // photoOk as false.
                NotificationHelper.notify(
                    getApplication(),
                    "Chek rasmi yuklanmadi",
                    "To'lov ma'lumotlari qabul qilindi, lekin rasm serverga " +
                        "yetib bormadi. Admin bilan to'g'ridan-to'g'ri bog'lanib " +
                        "rasmni yuboring.",
                )
            }

            // The same summary goes to the admin and to the dacha owner.
            val adminMsg = buildString {
                // The message text covers guest, dacha, dates, amount split and receipt presence.
                append("🧾 To'lov tekshiruvga yuborildi\n")
                append("Mehmon: ${withProof.guestFullName ?: "Noma'lum"}\n")
                append("Dacha: \"${withProof.dachaName}\" (id ${withProof.dachaId})\n")
                append("Sana: ${withProof.checkIn} — ${withProof.checkOut}\n")
                if (payFull) {
                    append("Summa: $payAmount so'm (to'liq)\n")
                } else {
                    // In half mode the remainder is totalPrice minus payAmount, e.g. 400000 −
                    // 200000 = 200000.
                    append("Summa: $payAmount so'm — ${withProof.totalPrice} so'mdan 50% oldindan\n")
                    append("Qolgan ${(withProof.totalPrice - payAmount)} so'm joyida to'lanadi.\n")
                }
                append(if (photoExists) "Chek rasmi ilovada biriktirilgan.\n"
                       else "Chek rasmi biriktirilmagan.\n")
                append("Iltimos, admin panelda tasdiqlang yoki rad eting.")
            }
            // Both sends are best-effort: failures are ignored because the payment is already
            // recorded locally and on the server.
            runCatching { repository.notifyAdmin(adminMsg) }
            runCatching { repository.messageOwner(withProof.dachaId, adminMsg) }

        }
    }

    /**
     * A null result is what the caller treats as an unreadable receipt.
     */
    private fun readReceiptAsBase64(uri: String): String? =
        ImageCodec.readAndCompressToBase64(getApplication<Application>().contentResolver, Uri.parse(uri))

    /**
     * Poll backend payment status for the active booking.
     */
    fun pollBookingStatus() {
        // Only an awaiting_review booking with a remote id is polled; otherwise this is a no-op,
        // so callers can invoke it repeatedly.
        val booking = _state.value.lastBooking ?: return
        if (booking.status != "awaiting_review") return
        val remoteId = booking.remoteBookingId ?: return
        viewModelScope.launch {
            val status = repository.getBookingStatus(remoteId) ?: return@launch
            val current = _state.value.lastBooking ?: return@launch
            // Rechecked after the network call suspends: the loaded booking may have changed or an
            // earlier poll may already have applied a decision.
            if (current.id != booking.id || current.status != "awaiting_review") return@launch
            // Any other payment status leaves the booking awaiting review until a later poll.
            when (status.paymentStatus) {
                "paid" -> {
                    val updated = current.copy(status = "paid", paidAt = System.currentTimeMillis(),
                        reviewedAt = System.currentTimeMillis())
                    store.updateBookingRequest(updated)
                    _state.value = _state.value.copy(lastBooking = updated)
                    NotificationHelper.notify(
                        getApplication(),
                        "To'lov tasdiqlandi",
                        "\"${updated.dachaName}\" — manzil va yo'nalish ochildi.",
                    )
                }
                "rejected" -> {
                    // The rejected status lets submitPaymentForReview accept a new proof; the
                    // admin's note is kept for display.
                    val updated = current.copy(
                        status = "rejected",
                        reviewedAt = System.currentTimeMillis(),
                        reviewNote = status.paymentNote,
                    )
                    store.updateBookingRequest(updated)
                    _state.value = _state.value.copy(lastBooking = updated)
                    NotificationHelper.notify(
                        getApplication(),
                        "To'lov rad etildi",
                        status.paymentNote ?: "Chek tasdiqlanmadi. Qayta yuborishingiz mumkin.",
                    )
                }
            }
        }
    }

    fun cancelBooking() {
        val booking = _state.value.lastBooking ?: return
        // Only pending bookings can be cancelled; other statuses make this a no-op.
        if (booking.status == "pending") {
            val updated = booking.copy(status = "cancelled")
            store.updateBookingRequest(updated)
            // The cancelled copy goes to the store, but state drops the booking entirely.
            _state.value = _state.value.copy(lastBooking = null)
        }
    }

    fun resetBookingFlow() {
        // Only memory is cleared; the store keeps the record, so loadActiveBooking can bring it
        // back.
        _state.value = _state.value.copy(lastBooking = null)
    }

    fun loadActiveBooking(dachaId: Int) {
        // Picks the newest booking for this dacha by createdAt, whatever its status; with none,
        // lastBooking is null and the trip is inactive.
        val booking = store.getBookingRequests()
            .filter { it.dachaId == dachaId }
            .maxByOrNull { it.createdAt }
        _state.value = _state.value.copy(
            lastBooking = booking,
            trip = TripState(active = booking?.tripActive == true, arrived = booking?.tripArrived == true),
        )
        // Passing the loaded id limits the expiry check to this booking.
        checkExpiry(booking?.id)
    }

    fun checkExpiry(bookingId: String? = _state.value.lastBooking?.id) {
        val booking = _state.value.lastBooking ?: return
        // A null id skips the match check and checks whichever booking is loaded.
        if (bookingId != null && booking.id != bookingId) return
        // The deadline is inclusive: a pending booking whose respondByAt equals the current time
        // expires.
        if (booking.status == "pending" && System.currentTimeMillis() >= booking.respondByAt) {
            val updated = booking.copy(status = "expired")
            store.updateBookingRequest(updated)
            _state.value = _state.value.copy(lastBooking = updated)
        }
    }

    fun startTrip(dachaId: Int, dachaName: String) {
        // Repeated starts return early, so the owner is told only once per trip.
        if (_state.value.trip.active) return
        // A fresh TripState clears any earlier distance and arrival flag.
        _state.value = _state.value.copy(trip = TripState(active = true))
        persistTripFlags(active = true, arrived = false)
        viewModelScope.launch {
            // The owner message is best-effort; failures do not undo the started trip.
            runCatching {
                repository.messageOwner(dachaId, "🚗 Mehmon \"$dachaName\" tomon yo'lga chiqdi. Yo'nalish boshlandi.")
            }
        }
    }

    fun updateTripDistance(dachaId: Int, dachaName: String, meters: Float) {
        val cur = _state.value
        // Distance updates are ignored unless a trip is active.
        if (!cur.trip.active) return
        val wasArrived = cur.trip.arrived
        // Distance is updated on every call, even after arrival.
        _state.value = cur.copy(trip = cur.trip.copy(distanceMeters = meters))
        // wasArrived makes arrival fire once per trip, e.g. readings 250 then 120 notify only at
        // 250.
        if (!wasArrived && meters <= ARRIVAL_THRESHOLD_METERS) {
            _state.value = _state.value.copy(trip = _state.value.trip.copy(arrived = true))
            persistTripFlags(active = true, arrived = true)
            NotificationHelper.notify(
                getApplication(), "Manzilga yetib keldingiz",
                "\"$dachaName\" ga yetib kelganingiz egasiga xabar qilindi.",
            )
            viewModelScope.launch {
                runCatching {
                    repository.messageOwner(dachaId, "✅ Mehmon(lar) \"$dachaName\" manziliga yetib keldi!")
                }
            }
        }
    }

    fun stopTrip() {
        if (!_state.value.trip.active) return
        _state.value = _state.value.copy(trip = _state.value.trip.copy(active = false))
        // Stopping keeps the arrived flag, so a finished trip still records arrival.
        persistTripFlags(active = false, arrived = _state.value.trip.arrived)
    }

    private fun persistTripFlags(active: Boolean, arrived: Boolean) {
        // Without a loaded booking the flags stay only in memory.
        val booking = _state.value.lastBooking ?: return
        val updated = booking.copy(tripActive = active, tripArrived = arrived)
        store.updateBookingRequest(updated)
        _state.value = _state.value.copy(lastBooking = updated)
    }
}
