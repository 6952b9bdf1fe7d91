/*
 * Club membership status, which defaults to "none" with hasDacha false.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class ClubStatus(
    val status: String = "none",
    @SerializedName("has_dacha") val hasDacha: Boolean = false,
)
