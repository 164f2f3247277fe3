/*
 * Accumulates travelled distance and tracks current and peak speed from fused location fixes,
 * writing into caller-supplied Compose state holders; GpsModeDisposableEffect later removes this
 * callback from the client on dispose.
 */
package de.miradex.app.ui.screens.wegstrecke

import android.location.Location

import androidx.compose.runtime.MutableState

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * LocationCallback for GPS mode. Adds the distance to the previous fix (location.distanceTo(lastLocation))
 * when it exceeds 0.3 m, then updates lastLocation, currentSpeed, and maxSpeed.
 */
internal class GpsModeLocationCallback(
    private val lastLocation: MutableState<Location?>,
    private val distanceMeters: MutableState<Double>,
    private val currentSpeed: MutableState<Float>,
    private val maxSpeed: MutableState<Float>,
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // A result without a last fix is ignored, so all four states keep their previous values.
        val loc = result.lastLocation ?: return
        val last = lastLocation.value
        if (last != null) {
            val segment = last.distanceTo(loc).toDouble()
            if (segment > 0.3) {
                distanceMeters.value += segment
            }
        }
        // lastLocation advances even when a segment is dropped, so steady 0.2 m steps between
        // fixes never add any distance.
        lastLocation.value = loc
        currentSpeed.value = if (loc.hasSpeed()) loc.speed else 0f
        if (currentSpeed.value > maxSpeed.value) maxSpeed.value = currentSpeed.value
    }
}
