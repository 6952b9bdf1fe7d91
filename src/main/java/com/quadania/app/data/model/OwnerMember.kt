/*
 * Member record: Long uid, non-null nick, optional name and dacha.
 */
package com.quadania.app.data.model

data class OwnerMember(
    val uid: Long = 0L,
    val name: String? = null,
    val nick: String = "",
    val dacha: String? = null,
    val online: Boolean = false,
)
