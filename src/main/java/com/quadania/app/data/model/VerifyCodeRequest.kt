/*
 * Holds a phone, a code and an optional ism that defaults to null.
 */
package com.quadania.app.data.model

data class VerifyCodeRequest(
    val phone: String,
    val code: String,
    val ism: String? = null,
)
