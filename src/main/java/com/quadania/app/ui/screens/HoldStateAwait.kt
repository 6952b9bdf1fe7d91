package com.quadania.app.ui.screens

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

private suspend fun awaitHoldReleased(holdState: State<Boolean>): Boolean {
    // Suspend until the user releases the hold button
    val snapshot = snapshotFlow { holdState.value }
    // Returns at once if already released; the result is always false.
    return snapshot.first { !it }
}
