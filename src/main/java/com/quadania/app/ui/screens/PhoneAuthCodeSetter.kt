package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

/**
 * Forwards each entered code string unchanged to the view model's setCode.
 */
private class PhoneAuthCodeSetter(
    private val viewModel: PhoneAuthViewModel
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.setCode(code)
    }
}
