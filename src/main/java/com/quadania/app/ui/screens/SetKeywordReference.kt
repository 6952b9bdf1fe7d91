package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.HomeViewModel

/**
 * Forwards every keyword, unchanged, to the view model's setKeyword.
 */
internal class SetKeywordReference(private val receiver: HomeViewModel) : Function1<String, Unit> {
    operator override fun invoke(keyword: String) {
        return receiver.setKeyword(keyword)
    }
}
