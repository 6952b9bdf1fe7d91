/*
 * Bundles a new listing's details into one request body for Gson to write as JSON; @SerializedName
 * gives multi-word fields snake_case keys, while the rest keep their Kotlin names.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only name, location, price, capacity and phone are required; every other field defaults to null,
 * which Gson's default settings leave out of the JSON.
 */
data class SubmitListingRequest(
    val name: String,
    val location: String,
    val price: Long,
    val capacity: Int,
    val rooms: Int? = null,
    val phone: String,
    val description: String? = null,
    @SerializedName("telegram_id") val telegramId: Long? = null,
    val ism: String? = null,
    @SerializedName("guest_name") val guestName: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("owner_phone") val ownerPhone: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerializedName("rules_allowed") val rulesAllowed: String? = null,
    @SerializedName("rules_banned") val rulesBanned: String? = null,
    @SerializedName("checkin_time") val checkinTime: String? = null,
    @SerializedName("checkout_time") val checkoutTime: String? = null,
    @SerializedName("quiet_from") val quietFrom: String? = null,
    @SerializedName("quiet_to") val quietTo: String? = null,
    @SerializedName("marriage_cert") val marriageCert: Int? = null,
    @SerializedName("guest_types") val guestTypes: String? = null,
    val amenities: String? = null,
    val address: String? = null
)
