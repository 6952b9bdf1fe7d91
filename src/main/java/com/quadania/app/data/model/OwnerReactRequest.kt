/*
 * Request body with a single required emoji string, compared with OwnerReaction.emoji.
 */
package com.quadania.app.data.model

data class OwnerReactRequest(
    val emoji: String,
)
