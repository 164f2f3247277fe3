package de.miradex.app.ui.screens.wegstrecke

import androidx.compose.runtime.DisposableEffectResult

import com.google.android.gms.location.FusedLocationProviderClient

/**
 * DisposableEffectResult that removes location updates when the effect is disposed (GPS mode).
 */
internal class GpsModeDisposableEffect(
    private val client: FusedLocationProviderClient,
    private val callback: GpsModeLocationCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // Only stops updates if this is the same callback instance that was registered.
        client.removeLocationUpdates(callback)
    }
}
