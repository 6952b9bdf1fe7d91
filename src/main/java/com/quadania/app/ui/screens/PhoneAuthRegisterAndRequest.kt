package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

/**
 * Callback object forwarding the action to registerAndRequest on the view model.
 */
private class PhoneAuthRegisterAndRequest(
    private val viewModel: PhoneAuthViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.registerAndRequest()
    }
}
