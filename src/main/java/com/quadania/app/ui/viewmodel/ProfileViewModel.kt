/*
 * Holds profile screen state in a StateFlow, filled with bookings and balance from the local store
 * when the view model is built and again on request. Owner income is computed separately, in a
 * coroutine that walks each owned listing's bookings through the repository, with a loading flag
 * set around the work. Each update copies the current state, so the fields set by one load survive
 * the other.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val store = LocalStore.get(application)
    private val repository = DachaRepository()

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    init {
        loadBookings()
    }

    /**
     * Reads the store synchronously and leaves the income fields unchanged.
     */
    fun loadBookings() {
        _state.value = _state.value.copy(
            myBookings = store.getBookingRequests(),
            balance = store.balance
        )
    }

    // Sums the totals of confirmed bookings whose check-in falls in the current month.
    fun loadMonthlyIncomeForOwner() {
        // Without an account or owner verification it returns before touching state, so
        // monthlyIncome keeps its previous value.
        val userId = store.accountUserId ?: return
        if (!store.isOwnerVerified) return
        viewModelScope.launch {
            _state.value = _state.value.copy(monthlyIncomeLoading = true)
            val owned = repository.userDachalar(userId)
            // If the formatter cannot be built, it stays null, parse yields null, and every
            // booking is skipped.
            val checkinFormat = try {
                SimpleDateFormat("yyyy-MM-dd", Locale.US)
            } catch (_: Throwable) {
                null
            }
            val now = Calendar.getInstance()
            val currentMonth = now.get(Calendar.MONTH)
            val currentYear = now.get(Calendar.YEAR)
            var sum = 0L
            for (dacha in owned) {
                val bookings = repository.listingBookings(dacha.id)
                for (b in bookings) {
                    // Only an exact, case-sensitive "confirmed" status is counted.
                    if (b.status != "confirmed") continue
                    val checkinStr = b.checkin ?: continue
                    val date = try {
                        checkinFormat?.parse(checkinStr)
                    } catch (_: Throwable) {
                        null
                    } ?: continue
                    val cal = Calendar.getInstance().apply { time = date }
                    // Month and year must both match in the default time zone, so "2024-03-05"
                    // counts only during March 2024.
                    if (cal.get(Calendar.MONTH) == currentMonth && cal.get(Calendar.YEAR) == currentYear) {
                        // A missing total adds 0, so such a booking matches without changing the
                        // sum.
                        sum += b.total ?: 0L
                    }
                }
            }
            // Publishes the sum, which is 0 when nothing matched, and clears the loading flag in
            // the same update.
            _state.value = _state.value.copy(
                monthlyIncome = sum,
                monthlyIncomeLoading = false
            )
        }
    }
}
