package com.quadania.app.data.model

/** "Правила проживания" of a dacha. */
data class HouseRules(
    val checkIn: String = "14:00",
    val checkOut: String = "12:00",
    val quietFrom: String = "",
    val quietTo: String = "",
    val marriage: Boolean = false,
    val guestTypes: Set<String> = emptySet(),
)
