/*
 * Holds one user entry from a search: a numeric tid with an optional nickname and name.
 */
package com.quadania.app.data.model

data class UserSearchResult(
    val tid: Long = 0,
    val nickname: String? = null,
    val name: String? = null
)
