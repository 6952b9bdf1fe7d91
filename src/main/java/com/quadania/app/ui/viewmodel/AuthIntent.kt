package com.quadania.app.ui.viewmodel

/** When set, the auth screen starts in register mode. */
object AuthIntent {
    /**
     * Volatile makes a write on one thread visible to readers on other threads.
     */
    @Volatile var register = false
}
