/*
 * Draws one thumbnail for each index of a list of URIs, passing a remove handler built from the
 * view model and that URI.
 */
package com.quadania.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quadania.app.ui.viewmodel.EditListingViewModel

internal class PhotoThumbItem(
    private val items: List<Uri>,
    private val viewModel: EditListingViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uri = items[index]
        // Remembered per view model and URI, so recompositions keep one handler.
        val onDelete = remember(viewModel, uri) { PhotoDeleteAction(viewModel, uri) }
        PhotoThumb(uri = uri, onRemove = onDelete)
    }
}
