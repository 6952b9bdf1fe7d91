package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.HomeViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * receiver must be a HomeViewModel, or each call throws ClassCastException.
 */
internal class SetKeywordReference(receiver: Any) : FunctionReferenceImpl(1, receiver, HomeViewModel::class.java, "setKeyword", "setKeyword(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    operator override fun invoke(keyword: String) {
        return (receiver as HomeViewModel).setKeyword(keyword)
    }
}
