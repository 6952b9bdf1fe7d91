/*
 * Each click writes the region fixed at construction into the view model state, and copy keeps the
 * other fields unchanged.
 */
package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.AddListingViewModel

/**
 * 地域選択の onClick。[region] を捕捉し、呼び出し時に ViewModel の状態へ書き戻す。
 */
class SelectRegionAction(
    private val viewModel: AddListingViewModel,
    private val region: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.update { it.copy(region = region) }
    }
}
