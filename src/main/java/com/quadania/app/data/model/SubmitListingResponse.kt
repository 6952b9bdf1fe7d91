/*
 * Reply to a listing submission: an ok flag, an optional id, or error text.
 */
package com.quadania.app.data.model

data class SubmitListingResponse(val ok: Boolean = false, val id: Int? = null, val error: String? = null)
