/*
 * Holds the code-request reply that Gson maps from JSON, reading delivered_via into deliveredVia.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthCodeResponse(
    val ok: Boolean = false,
    val code: String? = null,
    @SerializedName("delivered_via") val deliveredVia: String? = null,
    val error: String? = null
)
