package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.HomeViewModel

/**
 * receiver must be a HomeViewModel, or each call throws ClassCastException.
 */
internal class SetKeywordReference(private val receiver: Any) : Function1<String, Unit> {
    operator override fun invoke(keyword: String) {
        return (receiver as HomeViewModel).setKeyword(keyword)
    }
}
