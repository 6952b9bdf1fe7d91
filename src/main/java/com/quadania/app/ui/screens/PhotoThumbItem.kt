package com.quadania.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quadania.app.ui.viewmodel.EditListingViewModel

private class PhotoThumbItem(
    private val items: List<Uri>,
    private val viewModel: EditListingViewModel,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val uri = items[index]
        // Keyed on viewModel and uri, so a row reused for another uri never deletes the previous
        // one.
        val onDelete = remember(viewModel, uri) { PhotoDeleteAction(viewModel, uri) }
        EditPhotoThumb(uri = uri, onDelete = onDelete)
    }
}
