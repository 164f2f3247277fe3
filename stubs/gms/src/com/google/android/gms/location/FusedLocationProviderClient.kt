// Stand-in for Google Play services' fused location provider (com.google.android.gms.location), which cannot
// run under Robolectric. Only the members the app calls, backed by LocationManager's GPS provider, so that
// Robolectric's ShadowLocationManager can feed positions (shadowOf(locationManager).simulateLocation(location)).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

/** Only the fastest update interval reaches LocationManager (as its minTime); priority is always GPS here. */
class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        fun build() = LocationRequest(minUpdateIntervalMillis)
    }
}

class LocationResult private constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()

    companion object {
        @JvmStatic
        fun create(locations: List<Location>) = LocationResult(locations)
    }
}

abstract class LocationCallback {
    /** The LocationManager listener registered for this callback, so any client can remove it. */
    internal var listener: LocationListener? = null

    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val gps = LocationManager.GPS_PROVIDER

    /** Errors of LocationManager (e.g. a SecurityException) fail the task. */
    private fun <T> task(block: (Task<T>) -> Unit): Task<T> =
        Task<T>().also { try { block(it) } catch (e: Exception) { it.fail(e) } }

    val lastLocation: Task<Location?> get() = task { it.succeed(manager.getLastKnownLocation(gps)) }

    /** The last known GPS fix at once; without one, the next fix, or null after CURRENT_TIMEOUT_MILLIS. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> = task { t ->
        manager.getLastKnownLocation(gps)?.let { return@task t.succeed(it) }
        val handler = Handler(Looper.getMainLooper())
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                handler.removeCallbacksAndMessages(null)
                t.succeed(location)
            }
        }
        manager.requestLocationUpdates(gps, 0L, 0f, listener, Looper.getMainLooper())
        handler.postDelayed({ manager.removeUpdates(listener); t.succeed(null) }, CURRENT_TIMEOUT_MILLIS)
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> = task { t ->
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        callback.listener = listener
        manager.requestLocationUpdates(gps, request.minUpdateIntervalMillis, 0f, listener, looper)
        t.succeed(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> = task { t ->
        callback.listener?.let { manager.removeUpdates(it) }
        callback.listener = null
        t.succeed(null)
    }

    companion object {
        const val CURRENT_TIMEOUT_MILLIS = 30_000L
    }
}
