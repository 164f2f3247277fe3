/*
 * Turns each fused location update into shared Compose state: the last fix, the accumulated
 * distance, the current speed and a thinned-out waypoint list. All four are MutableState, so
 * composables reading them recompose as updates arrive.
 */
package de.miradex.app.ui.screens.streckenkenntnis

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import de.miradex.app.data.model.StreckenkenntnisWaypoint

class StreckenkenntnisLocationCallback(
    private val lastLocation: MutableState<Location?>,
    private val distance: MutableState<Double>,
    private val currentSpeed: MutableState<Float>,
    private val waypoints: MutableState<List<StreckenkenntnisWaypoint>>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // Batches without a fix are ignored, and no state changes.
        val loc = result.lastLocation ?: return
        val last = lastLocation.value
        if (last != null) {
            // only movements of more than 2 m are added to the distance
            val d = last.distanceTo(loc).toDouble()
            if (d > 2.0) distance.value += d
        }
        lastLocation.value = loc
        // Reports 0 when the fix carries no speed, instead of keeping the previous value.
        currentSpeed.value = if (loc.hasSpeed()) loc.speed else 0f
        // append a waypoint once it is more than 20 m away from the previous one
        val lastWaypoint = waypoints.value.lastOrNull()
        // The first fix always becomes a waypoint. Later fixes are measured against the last
        // waypoint rather than the last fix, so a fix 15 m away is skipped but a later one 21 m
        // away is added.
        if (lastWaypoint == null || FloatArray(1).also { results -> Location.distanceBetween(lastWaypoint.latitude, lastWaypoint.longitude, loc.latitude, loc.longitude, results) }[0] > 20f) {
            waypoints.value = waypoints.value + StreckenkenntnisWaypoint(latitude = loc.latitude, longitude = loc.longitude)
        }
    }
}
