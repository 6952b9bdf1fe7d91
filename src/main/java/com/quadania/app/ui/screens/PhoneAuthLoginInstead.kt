package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

/**
 * Callback object forwarding the action to loginInstead on the view model.
 */
private class PhoneAuthLoginInstead(
    private val viewModel: PhoneAuthViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loginInstead()
    }
}
