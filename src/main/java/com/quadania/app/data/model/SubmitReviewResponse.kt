/*
 * Carries the reply to a review submission as Gson reads it: an ok flag, an optional id and error
 * text, and two flags taken from the not_eligible and duplicate keys.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class SubmitReviewResponse(
    val ok: Boolean = false,
    val id: Int? = null,
    val error: String? = null,
    @SerializedName("not_eligible") val notEligible: Boolean = false,
    @SerializedName("duplicate") val duplicate: Boolean = false
)
