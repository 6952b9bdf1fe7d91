@file:JvmName("PhoneAuthViewModelKt")

package com.quadania.app.ui.viewmodel

/**
 * Phone digits kept by setPhone and required by isPhoneValid.
 */
const val PHONE_DIGITS = 9

/**
 * Code length enforced by setCode.
 */
const val AUTH_CODE_LENGTH = 6
