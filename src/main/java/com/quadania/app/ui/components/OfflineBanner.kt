/*
 * Wraps any screen so a banner appears on top of it whenever the device reports no active network.
 * A single mutable state flag holds connectivity. A disposable effect seeds the flag from the
 * current active network, then keeps it updated through a default-network callback that is
 * unregistered when the composable leaves composition. The layout always composes the content and
 * only adds the banner above it while the flag is false.
 */
package com.quadania.app.ui.components

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quadania.app.i18n.tr

/** Wraps [content] and shows an "Internet yo'q" strip when offline. */
@Composable
fun OfflineBanner(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Starts as true so nothing is shown until the effect has checked the real network state.
    val online = remember { mutableStateOf(true) }

    // The Unit key makes this run once while the composable stays in composition, so the callback
    // is registered once and removed in onDispose.
    DisposableEffect(Unit) {
        // If the service is missing or of another type, cm is null, every cm?. call does nothing
        // and the flag stays true.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { online.value = true }
            override fun onLost(network: Network) {
                // Losing the default network does not by itself mean offline, so the flag only
                // goes false when no active network remains.
                val stillUp = cm?.activeNetwork != null
                online.value = stillUp
            }
        }
        try {
            // Seeds the flag before registering so the banner is correct even if no callback
            // fires.
            online.value = cm?.activeNetwork != null
            cm?.registerDefaultNetworkCallback(cb)
        } catch (_: Exception) {}
        onDispose {
            // Any exception is ignored here, as it is during registration.
            try { cm?.unregisterNetworkCallback(cb) } catch (_: Exception) {}
        }
    }

    // The banner is drawn after the content, so it overlaps the top of the content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content()
        if (!online.value) {
            // The background is applied before statusBarsPadding, so the red strip reaches under
            // the status bar and the text sits below it.
            Text(
                tr("Internet yo'q — oxirgi saqlangan ma'lumot ko'rsatilmoqda",
                   "Нет интернета — показаны сохранённые данные",
                   "Offline — showing saved data"),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.92f))
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onError,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
