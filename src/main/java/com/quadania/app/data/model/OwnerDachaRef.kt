/*
 * Minimal dacha reference pairing an id with a non-null name.
 */
package com.quadania.app.data.model

data class OwnerDachaRef(
    val id: Int = 0,
    val name: String = "",
)
