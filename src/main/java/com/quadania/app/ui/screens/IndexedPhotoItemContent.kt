package com.quadania.app.ui.screens

import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.quadania.app.ui.viewmodel.AddListingViewModel

/**
 * 写真一覧 `itemsIndexed` の content。index の [Uri] を [PhotoThumb] で表示し、
 * 削除操作で ViewModel から写真を取り除く。
 */
class IndexedPhotoItemContent(
    private val items: List<*>,
    private val viewModel: AddListingViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Throws ClassCastException if an element isn't a Uri.
        val uri = items[index] as Uri
        // viewModel / uri が変わらない限り、削除アクションは記憶済みのものを使う
        val invalid = composer.changedInstance(viewModel) or composer.changedInstance(uri)
        var onRemove = composer.rememberedValue()
        // Composer.Empty means nothing is remembered yet, as on first composition.
        if (invalid || onRemove === Composer.Empty) {
            onRemove = { viewModel.removePhoto(uri) }
            composer.updateRememberedValue(onRemove)
        }
        // rememberedValue returns Any?, so this cast restores the lambda type.
        @Suppress("UNCHECKED_CAST")
        PhotoThumb(uri, onRemove as () -> Unit, composer, 0)
    }
}
