/*
 * Carries a phone plus an optional ism, null unless given.
 */
package com.quadania.app.data.model

data class VerifyOwnerRequest(
    val phone: String,
    val ism: String? = null,
)
