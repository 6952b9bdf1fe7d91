/*
 * Request body carrying a single tid, serialized under the key tid.
 */
package com.quadania.app.data.model

data class DmTidRequest(val tid: Long)
