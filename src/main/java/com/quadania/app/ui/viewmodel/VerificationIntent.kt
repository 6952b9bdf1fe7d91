/*
 * Holds the two fixed string values that tell owner verification from guest verification.
 */
package com.quadania.app.ui.viewmodel

object VerificationIntent {
    const val OWNER = "owner"
    const val GUEST = "guest"
}
