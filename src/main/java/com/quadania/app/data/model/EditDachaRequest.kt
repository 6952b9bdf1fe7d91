/*
 * Describes an edit to a dacha listing as a Gson-serialized body, with snake_case JSON keys taken
 * from @SerializedName and plain property names used as keys for the rest.
 */
package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only ownerUserId is required and every other field defaults to null, so a request can be built
 * with any subset of them; newPhotos is a list of strings, and lat and lng are doubles.
 */
data class EditDachaRequest(
    @SerializedName("owner_user_id") val ownerUserId: Long,
    val name: String? = null,
    val location: String? = null,
    val description: String? = null,
    val phone: String? = null,
    val amenities: String? = null,
    @SerializedName("price_day") val priceDay: Long? = null,
    val capacity: Int? = null,
    val rooms: Int? = null,
    @SerializedName("new_photos") val newPhotos: List<String>? = null,
    @SerializedName("rules_allowed") val rulesAllowed: String? = null,
    @SerializedName("rules_banned") val rulesBanned: String? = null,
    @SerializedName("checkin_time") val checkinTime: String? = null,
    @SerializedName("checkout_time") val checkoutTime: String? = null,
    @SerializedName("quiet_from") val quietFrom: String? = null,
    @SerializedName("quiet_to") val quietTo: String? = null,
    @SerializedName("marriage_cert") val marriageCert: Int? = null,
    @SerializedName("guest_types") val guestTypes: String? = null,
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerializedName("discount_percent") val discountPercent: Int? = null,
    @SerializedName("discount_from") val discountFrom: String? = null,
    @SerializedName("discount_to") val discountTo: String? = null
)
