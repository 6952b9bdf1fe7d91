package com.quadania.app.ui.screens

import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quadania.app.ui.viewmodel.AddListingViewModel

/**
 * 写真一覧 `itemsIndexed` の content。index の [Uri] を [PhotoThumb] で表示し、
 * 削除操作で ViewModel から写真を取り除く。
 */
class IndexedPhotoItemContent(
    private val items: List<*>,
    private val viewModel: AddListingViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if an element isn't a Uri.
        val uri = items[index] as Uri
        // viewModel / uri が変わらない限り、削除アクションは記憶済みのものを使う
        val onRemove = remember(viewModel, uri) { { viewModel.removePhoto(uri) } }
        PhotoThumb(uri, onRemove)
    }
}
