package com.quadania.app.data.model

/** A listing submitted by an owner for publication. */
data class ListingRequest(
    val id: String,
    val name: String,
    val location: String,
    val price: Long,
    val capacity: Int,
    val rooms: Int? = null,
    val phone: String,
    val description: String? = null,
    val photoCount: Int = 0,
    val createdAt: Long,
    val status: String = "pending",
    val remoteId: Int? = null,
    val note: String? = null,
)
