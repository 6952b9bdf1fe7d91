/*
 * Holds one dacha's per-date price overrides as a StateFlow that the UI observes. Call load first:
 * it records the dacha id and base price, then fills a date-to-price map from the repository.
 * openEditor and closeEditor only set or clear the date being edited. setPrice sends one edit for
 * the stored dacha id and, on success, replaces the map with the server's list.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.DayPriceEdit
import com.quadania.app.data.repository.DachaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Kunlik narxlash holati — egasi sana bo'yicha alohida narx belgilaydi. */
data class DayPricingUiState(
    val loading: Boolean = true,
    // sana => kunlik narx
    val prices: Map<String, Long> = emptyMap(),
    val basePrice: Long = 0,
    // tahrirlanayotgan sana (null = hech narsa ochilmagan)
    val editorDate: String? = null,
    val savingDate: String? = null,
    val error: String? = null,
)

class DayPricingViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DachaRepository()
    private val store = LocalStore.get(application)

    private val _state = MutableStateFlow(DayPricingUiState())
    val state: StateFlow<DayPricingUiState> = _state.asStateFlow()
    /**
     * Stays 0 until load runs, and setPrice sends whatever id is stored here.
     */
    private var dachaId = 0

    fun load(dachaId: Int, basePrice: Long) {
        this.dachaId = dachaId
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, basePrice = basePrice, error = null)
            val dayPrices = repository.getDayPrices(dachaId)
            // associate keeps the last price when a date appears twice.
            _state.value = _state.value.copy(
                loading = false,
                prices = dayPrices.associate { it.date to it.price },
            )
        }
    }

    fun openEditor(date: String) {
        _state.value = _state.value.copy(editorDate = date)
    }

    fun closeEditor() {
        _state.value = _state.value.copy(editorDate = null)
    }

    /**
     * Kunlik narxni saqlaydi; muvaffaqiyatli bo'lsa tahrirlash oynasi yopiladi
     * va narxlar serverdan qaytgan ro'yxat bilan yangilanadi.
     */
    fun setPrice(date: String, price: Long?) {
        // With no account user id, the error is set immediately, no request is launched, and the
        // editor stays open.
        val userId = store.accountUserId ?: run {
            _state.value = _state.value.copy(error = "Hisob topilmadi")
            return
        }
        viewModelScope.launch {
            // savingDate marks the date being saved until either branch below clears it.
            _state.value = _state.value.copy(savingDate = date, error = null)
            val response = repository.setDayPrices(
                dachaId = dachaId,
                ownerUserId = userId,
                edits = listOf(DayPriceEdit(date = date, price = price)),
            )
            // On success the whole map is replaced from the response rather than merged, and the
            // editor closes.
            _state.value = if (response.ok) {
                _state.value.copy(
                    prices = response.prices.associate { it.date to it.price },
                    editorDate = null,
                    savingDate = null,
                )
            } else {
                // On failure the editor stays open, showing the server's error or the fallback
                // message.
                _state.value.copy(savingDate = null, error = response.error ?: "Saqlab bo'lmadi")
            }
        }
    }
}
