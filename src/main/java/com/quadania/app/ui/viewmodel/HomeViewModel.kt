/*
 * Keeps the home screen's dacha list, stats and filter choices in one state flow and loads data as
 * soon as the view model is created. refresh fetches the list and then the stats in two separate
 * attempts, so a stats failure leaves the list result untouched. The setters only record choices
 * in state and do not filter the list themselves. smartFeed stands apart from the view model and
 * orders a list: boosted items first, then very new ones, then the rest by age group with a
 * rotation that shifts every six hours.
 */
package com.quadania.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.DateUtils
import com.quadania.app.util.ErrorReporter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: DachaRepository = DachaRepository()
) : ViewModel() {
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * Creating the view model starts a network load, so any screen that builds it triggers a
     * fetch.
     */
    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching {
                repository.listDachalar(force = true)
            }.onSuccess { list ->
                _state.value = _state.value.copy(loading = false, all = list)
            }.onFailure { err ->
                // Crash emas — UI da aniq xabar.
                ErrorReporter.report("Home", err)
                // A missing exception message falls back to the fixed text, so error is never null
                // after a failure.
                _state.value = _state.value.copy(
                    loading = false,
                    error = err.message
                        ?: "Ma'lumotlarni yuklab bo'lmadi. Backend manzilini tekshiring."
                )
            }
            // Statistika asosiy olish muvaffaqiyatsiz bo'lsa ham crash emas.
            runCatching { repository.getStats() }.onSuccess { stats ->
                _state.value = _state.value.copy(loading = false, stats = stats)
            }
        }
    }

    fun setRegion(region: String) {
        _state.value = _state.value.copy(region = region)
    }

    fun setCapacity(capacity: String) {
        _state.value = _state.value.copy(capacity = capacity)
    }

    fun setPriceBucket(bucket: String) {
        _state.value = _state.value.copy(priceBucket = bucket)
    }

    fun setKeyword(keyword: String) {
        _state.value = _state.value.copy(keyword = keyword)
    }

    fun setOnlyFreeToday(value: Boolean) {
        _state.value = _state.value.copy(onlyFreeToday = value)
    }

    /**
     * Tapping the same amenity twice removes it, because the set either loses or gains the value.
     */
    fun toggleAmenity(amenity: String) {
        val current = _state.value.amenities
        _state.value = _state.value.copy(
            amenities = if (current.contains(amenity)) current - amenity else current + amenity
        )
    }

    /**
     * Picking the rating that is already set turns the filter off: with 4.0 chosen, choosing 4.0
     * again gives 0.0.
     */
    fun setMinRating(rating: Double) {
        _state.value = _state.value.copy(minRating = if (_state.value.minRating == rating) 0.0 else rating)
    }

    /**
     * Works like setMinRating, so choosing the current room count again resets it to 0.
     */
    fun setMinRooms(rooms: Int) {
        _state.value = _state.value.copy(minRooms = if (_state.value.minRooms == rooms) 0 else rooms)
    }

    fun setDateRange(checkIn: String?, checkOut: String?) {
        _state.value = _state.value.copy(checkIn = checkIn, checkOut = checkOut)
    }

    fun setSortOrder(order: String) {
        _state.value = _state.value.copy(sortOrder = order)
    }

    /**
     * The keyword, date range, sort order and user location are not part of a saved search and
     * keep their current values.
     */
    fun applySaved(s: LocalStore.SavedSearch) {
        _state.value = _state.value.copy(
            region = s.region,
            capacity = s.capacity,
            priceBucket = s.priceBucket,
            onlyFreeToday = s.onlyFreeToday,
            amenities = s.amenities.toSet(),
            minRating = s.minRating,
            minRooms = s.minRooms
        )
    }

    fun setUserLocation(lat: Double, lng: Double) {
        _state.value = _state.value.copy(userLat = lat, userLng = lng)
    }

    /**
     * The keyword and user location are not reset here.
     */
    fun clearFilters() {
        _state.value = _state.value.copy(
            region = "Barchasi",
            capacity = "Hammasi",
            priceBucket = "Hammasi",
            onlyFreeToday = false,
            amenities = emptySet(),
            minRating = 0.0,
            minRooms = 0,
            checkIn = null,
            checkOut = null,
            sortOrder = "Tavsiya etilgan"
        )
    }
}

internal fun smartFeed(list: List<Dacha>): List<Dacha> {
    // Empty and single-item lists are returned unchanged.
    if (list.size < 2) return list
    val now = System.currentTimeMillis()
    // 6 * 3600_000 is 21,600,000 ms, so this value goes up once every six hours.
    val dayBucket = now / (6 * 3600_000L)          // 6 soatda 1 marta aylanadi

    // approvedAgeHours is used first, so 50 hours gives 2 days. Otherwise the first ten characters
    // of createdAt are parsed and the day count is clamped at 0. An unknown age becomes 999, which
    // puts the item in the oldest group and keeps it out of the newest list.
    fun ageDays(d: Dacha): Long =
        d.approvedAgeHours?.let { it / 24 }
            ?: d.createdAt?.take(10)?.let { DateUtils.parse(it)?.timeInMillis }
                ?.let { ((now - it) / 86_400_000).coerceAtLeast(0) }
            ?: 999L

    fun bucket(d: Dacha): Int {
        val a = ageDays(d)
        return when {
            a <= 14 -> 0   // 0–2 hafta
            a <= 45 -> 1   // 2–6 hafta
            else -> 2      // 6+ hafta
        }
    }

    // Mixing the id with dayBucket changes the order within each age group every six hours but
    // keeps it stable inside a window.
    fun rot(d: Dacha): Long = (d.id * 2654435761L + dayBucket * 40503L) % 9973

    val boosted = list.filter { it.boosted }.sortedByDescending { it.displayPrice }
    val boostedIds = boosted.map { it.id }.toSet()
    // createdAt is compared as text, so the newest-first order depends on its string format.
    val newest = list.filter { ageDays(it) <= 3 && it.id !in boostedIds }
        .sortedWith(compareByDescending<Dacha> { it.createdAt ?: "" }
            .thenByDescending { it.displayPrice })
    // Items already placed in the boosted or newest groups are excluded from rest, so no dacha
    // appears twice.
    val topIds = boostedIds + newest.map { it.id }.toSet()
    val rest = list.filter { it.id !in topIds }
        .sortedWith(compareBy<Dacha> { bucket(it) }.thenBy { rot(it) })
    return boosted + newest + rest
}
