/*
 * Reply to a dacha edit: an ok flag, an optional Dacha and optional error text.
 */
package com.quadania.app.data.model

data class EditDachaResponse(
    val ok: Boolean = false,
    val dacha: Dacha? = null,
    val error: String? = null
)
