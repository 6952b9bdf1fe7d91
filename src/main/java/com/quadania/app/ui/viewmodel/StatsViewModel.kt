/*
 * Loads a user's listings and, from each listing's bookings, builds the statistics screen state:
 * calendar entries, confirmed revenue points and a per-day count of booked nights. All results go
 * into one StatsUiState held in a MutableStateFlow, and each update replaces it with a copy so
 * untouched fields survive. load must run first, because it fetches the listings and then starts
 * the booking pass. That pass fetches bookings for all listings in parallel and does the date work
 * on the Default dispatcher. openBookings and closeBookings drive a separate per-listing bookings
 * panel in the same state.
 */
package com.quadania.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.OwnerBooking
import com.quadania.app.data.repository.DachaRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatsViewModel(
    private val repository: DachaRepository = DachaRepository()
) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through the read-only state view.
     */
    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state.asStateFlow()

    fun load(userId: Long?) {
        // Without a user there is nothing to fetch, so listings are cleared and loading ends at
        // once; the booking fields keep whatever values they had.
        if (userId == null) {
            _state.value = _state.value.copy(loading = false, myListings = emptyList())
            return
        }
        viewModelScope.launch {
            // error is reset at the start of each load so a message from an earlier run does not
            // linger.
            _state.value = _state.value.copy(loading = true, error = null)
            val list = repository.userDachalar(userId)
            _state.value = _state.value.copy(myListings = list, loading = false)
            // Runs only after the listings are stored, since the booking pass matches bookings to
            // listings by position in this same list.
            loadBookingHeatmap(list)
        }
    }

    /** Barcha dachalar uchun brondlarni olib, band kalendar, tushum nuqtalari
     *  va band kunlar heatmapini yasaydi. Brondlar parallel yuklanadi,
     *  hisoblash Default dispatcherda bajariladi. */
    private fun loadBookingHeatmap(listings: List<Dacha>) {
        // With no listings the heatmap is emptied and its loading flag cleared, while payments and
        // dayBookings keep their previous values.
        if (listings.isEmpty()) {
            _state.value = _state.value.copy(bookingHeatmap = emptyMap(), bookingHeatmapLoading = false)
            return
        }
        _state.value = _state.value.copy(bookingHeatmapLoading = true)
        viewModelScope.launch {
            // Yuklashda xato bo'lsa, o'sha dacha uchun bo'sh ro'yxat olinadi
            val byDacha: List<List<OwnerBooking>> = coroutineScope {
                // map followed by awaitAll keeps results in listing order, so byDacha[i] belongs
                // to listings[i] whichever request finishes first.
                listings.map { d ->
                    async {
                        runCatching { repository.listingBookings(d.id) }.getOrDefault(emptyList())
                    }
                }.awaitAll()
            }
            val (payPoints, dayBookings) = withContext(Dispatchers.Default) {
                // Each Default block creates its own SimpleDateFormat rather than sharing one, so
                // formatter state stays local to that block.
                val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val pays = mutableListOf<PayPoint>()
                val days = mutableListOf<DayBooking>()
                listings.forEachIndexed { idx, d ->
                    val items = byDacha.getOrNull(idx) ?: emptyList()
                    for (b in items) {
                        // Booking list — band kunlar (calendar)
                        if (b.status == "confirmed" || b.status == "pending") {
                            // A missing checkin becomes an empty string, which fails to parse and
                            // yields null, so that booking gets no calendar entry.
                            val ci = runCatching { df.parse(b.checkin ?: "") }.getOrNull()
                            val co = runCatching { df.parse(b.checkout ?: "") }.getOrNull()
                            if (ci != null) {
                                // If checkout is missing or unparsable, endMs falls back to
                                // startMs, so the entry covers only the checkin day.
                                days.add(DayBooking(
                                    dachaId   = d.id,
                                    dachaName = d.name,
                                    guest = b.guestName ?: "Mehmon",
                                    phone = b.guestPhone ?: "",
                                    startMs  = ci.time,
                                    endMs = (co ?: ci).time,
                                    total = b.total ?: 0L,
                                    status = b.status ?: "",
                                ))
                            }
                        }
                        // Tushum — faqat CONFIRMED (cancelled/pending tushum hisoblanmaydi)
                        if (b.status == "confirmed") {
                            // continue moves to the next booking of the same listing; a confirmed
                            // booking with an unparsable checkin adds no payment point, and a null
                            // total counts as zero.
                            val ci = runCatching { df.parse(b.checkin ?: "") }.getOrNull() ?: continue
                            pays.add(PayPoint(d.id, ci.time, b.total ?: 0L))
                        }
                    }
                }
                pays to days.toList()
            }
            // Kunlik band brondlar soni: yyyy-MM-dd → son
            val agg = withContext(Dispatchers.Default) {
                val df      = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val iso     = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val counts  = mutableMapOf<String, Int>()
                for (items in byDacha) {
                    for (b in items) {
                        // Unlike the calendar pass, both dates are required here; a booking
                        // missing either adds no days.
                        if (b.status != "confirmed" && b.status != "pending") continue
                        val ci = runCatching { df.parse(b.checkin  ?: "") }.getOrNull() ?: continue
                        val co = runCatching { df.parse(b.checkout ?: "") }.getOrNull() ?: continue
                        val cur = Calendar.getInstance().also { it.time = ci }
                        val end = Calendar.getInstance().also { it.time = co }
                        var safety = 0
                        // Counts nights, checkin inclusive and checkout exclusive: 2024-06-01 to
                        // 2024-06-04 adds one to 2024-06-01, 06-02 and 06-03. The 400-step cap
                        // bounds the work for a distant or malformed checkout.
                        while (cur.before(end) && safety < 400) {
                            val key = iso.format(cur.time)
                            // Overlapping bookings each add one, so a night booked at two listings
                            // ends with a count of 2.
                            counts[key] = (counts[key] ?: 0) + 1
                            cur.add(Calendar.DAY_OF_MONTH, 1)
                            safety++
                        }
                    }
                }
                counts
            }
            // All three results and the cleared flag are published in one copy, so the UI never
            // sees payments from one run beside a heatmap from another.
            _state.value = _state.value.copy(
                payments      = payPoints,
                dayBookings   = dayBookings,
                bookingHeatmap = agg,
                bookingHeatmapLoading = false
            )
        }
    }

    /** Dacha tanlanganda brondlarni ochadi. */
    fun openBookings(dachaId: Int) {
        // The previous list is cleared immediately so the panel never shows another listing's
        // bookings while this one loads.
        _state.value = _state.value.copy(bookingsDachaId = dachaId, bookingsLoading = true, bookings = emptyList())
        viewModelScope.launch {
            val list = repository.listingBookings(dachaId)
            // The result applies only if this listing is still selected; after a later
            // openBookings for another id, or closeBookings setting null, the stale response is
            // dropped.
            if (_state.value.bookingsDachaId == dachaId)
                _state.value = _state.value.copy(bookings = list, bookingsLoading = false)
        }
    }

    fun closeBookings() {
        // Setting bookingsDachaId to null is what makes any in-flight openBookings request discard
        // its result.
        _state.value = _state.value.copy(bookingsDachaId = null, bookingsLoading = false, bookings = emptyList())
    }
}
