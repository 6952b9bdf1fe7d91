/*
 * Gson-mapped nickname reply; JSON key nick_auto fills nickAuto.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class NickInfoResponse(
    val nickname: String? = null,
    @SerializedName("nick_auto") val nickAuto: Boolean = false,
)
