package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

/**
 * Callback object that calls verify on the view model when invoked.
 */
private class PhoneAuthVerifier(
    private val viewModel: PhoneAuthViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.verify()
    }
}
