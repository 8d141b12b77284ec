package com.nortalix.orbitgps

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock

/**
 * GPS fixes from [LocationManager], about once a second, handed to [onFix] on the main thread.
 * Callers check the location permission before [start].
 */
class GpsTracker(ctx: Context, private val onFix: (Location) -> Unit) {
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var running = false
    private var lastFixAt = 0L

    private val listener = LocationListener { loc ->
        lastFixAt = SystemClock.elapsedRealtime()
        onFix(loc)
    }

    /** Seconds since the last fix; very large before the first one. */
    val secondsSinceFix: Long
        get() = if (lastFixAt == 0L) Long.MAX_VALUE / 1000
                else (SystemClock.elapsedRealtime() - lastFixAt) / 1000

    val isGpsEnabled: Boolean get() = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /** Starting twice keeps one request. */
    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        running = true
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
    }

    fun stop() {
        if (!running) return
        running = false
        lm.removeUpdates(listener)
    }
}
