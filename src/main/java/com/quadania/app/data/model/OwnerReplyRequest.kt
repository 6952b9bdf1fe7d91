/*
 * Gson serializes this as a JSON object holding only dacha_id.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class OwnerReplyRequest(
    @SerializedName("dacha_id") val dachaId: Int,
)
