/*
 * Phone code request; register and new_account flags both default to false when omitted.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class RequestCodeRequest(
    val phone: String,
    val register: Boolean = false,
    @SerializedName("new_account") val newAccount: Boolean = false,
)
