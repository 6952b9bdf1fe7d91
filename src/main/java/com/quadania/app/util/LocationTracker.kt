package com.quadania.app.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/** Safar paytida joylashuvni kuzatish (LocationManager orqali). */
object LocationTracker {
    /**
     * GPS va tarmoq provayderlaridan yangilanishlarni [listener] ga yuboradi (5 soniya / 10 metrdan).
     * Ruxsat bo'lmasa yoki joylashuv o'chiq bo'lsa — false (ekran GPS oynasini ko'rsatadi).
     */
    @SuppressLint("MissingPermission")
    fun start(context: Context, listener: LocationListener): Boolean {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        if (!granted) return false
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return false
        providers.forEach { lm.requestLocationUpdates(it, 5_000L, 10f, listener, Looper.getMainLooper()) }
        return true
    }

    /** Kuzatishni to'xtatadi (ekran yopilganda yoki safar tugaganda). */
    fun stop(context: Context, listener: LocationListener) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        runCatching { lm.removeUpdates(listener) }
    }
}
