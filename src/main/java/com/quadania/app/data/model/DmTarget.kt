/*
 * Immutable holder of two tids, a dachaId and a subtitle string.
 */
package com.quadania.app.data.model

data class DmTarget(
    val tid: Long,
    val dachaId: Int,
    val otherTid: Long,
    val subtitle: String
)
