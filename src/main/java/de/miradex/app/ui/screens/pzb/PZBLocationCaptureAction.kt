/*
 * Runs one location capture and mirrors its progress and outcome into a Compose state for the
 * screen to observe.
 */
package de.miradex.app.ui.screens.pzb

import android.content.Context
import androidx.compose.runtime.MutableState
import de.miradex.app.util.LocationCapture
import de.miradex.app.util.LocationResult

internal suspend fun captureLocation(context: Context, locationState: MutableState<LocationState>) {
    // Set before the suspending call so the screen shows a pending request until capture returns.
    locationState.value = LocationState.Requesting
    // Each result branch replaces Requesting with the matching screen state.
    when (val result = LocationCapture.capture(context)) {
        is LocationResult.Success -> locationState.value = LocationState.Captured(result.latitude, result.longitude)
        is LocationResult.Denied -> locationState.value = LocationState.Denied
        is LocationResult.Failed -> locationState.value = LocationState.Failed(result.message)
    }
}
