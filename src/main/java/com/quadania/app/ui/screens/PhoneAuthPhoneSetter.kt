package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

/**
 * Forwards each edit of the phone field unchanged to setPhone.
 */
private class PhoneAuthPhoneSetter(
    private val viewModel: PhoneAuthViewModel
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.setPhone(phone)
    }
}
