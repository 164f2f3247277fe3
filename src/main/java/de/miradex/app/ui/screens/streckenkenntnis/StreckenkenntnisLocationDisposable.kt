/*
 * Unregisters the callback from the fused location client when the owning Compose effect is
 * disposed, so updates stop changing its state.
 */
package de.miradex.app.ui.screens.streckenkenntnis

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

class StreckenkenntnisLocationDisposable(
    private val client: FusedLocationProviderClient,
    private val callback: StreckenkenntnisLocationCallback
) : DisposableEffectResult {
    override fun dispose() { client.removeLocationUpdates(callback) }
}
