/*
 * Request body naming the owning user and the photo file to delete.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

data class PhotoDeleteRequest(
    @SerializedName("owner_user_id") val ownerUserId: Long,
    @SerializedName("file_id") val fileId: String,
)
