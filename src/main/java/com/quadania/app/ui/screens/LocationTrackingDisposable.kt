package com.quadania.app.ui.screens

import android.content.Context
import android.location.LocationListener
import androidx.compose.runtime.DisposableEffectResult
import com.quadania.app.util.LocationTracker
import kotlin.jvm.internal.Ref

// onDispose handler of the booking screen's location effect: stops tracking with the listener current at dispose time.
class LocationTrackingDisposable(
    private val context: Context,
    private val listener: Ref.ObjectRef<LocationListener>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the listener when dispose runs, so a listener replaced after the effect started is
        // the one stopped.
        LocationTracker.stop(context, listener.element)
    }
}
