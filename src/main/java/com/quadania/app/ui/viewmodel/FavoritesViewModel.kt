/*
 * Fetches every dacha from the repository and keeps only those whose id is in the locally stored
 * favorite id set, publishing loading, the result and any error through one state flow. Nothing
 * loads when the view model is created, so the screen must call refresh itself. A failure is
 * reported and becomes an error message, with fixed text used when the exception has none.
 */
package com.quadania.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.ErrorReporter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FavoritesViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DachaRepository()
    private val store = LocalStore.get(application)

    private val _state = MutableStateFlow(FavoritesUiState())
    val state: StateFlow<FavoritesUiState> = _state.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            // Only the error is cleared here, so the previous favorites stay visible while a
            // reload runs.
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching {
                repository.listDachalar()
            }.onSuccess { all ->
                val favIds = store.getFavoriteIds()
                // Favorite ids with no matching dacha in the fetched list are dropped without
                // notice.
                val favorites = all.filter { it.id in favIds }
                _state.value = _state.value.copy(loading = false, favorites = favorites)
            }.onFailure { err ->
                ErrorReporter.report("Favorites", err)
                _state.value = _state.value.copy(
                    loading = false,
                    error = err.message ?: "Xatolik yuz berdi"
                )
            }
        }
    }
}
