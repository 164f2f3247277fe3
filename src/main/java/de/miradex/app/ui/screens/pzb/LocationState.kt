/*
 * Sealed states of a location capture: idle, requesting, captured coordinates, failure with a
 * message, or denied; a when over it can be exhaustive.
 */
package de.miradex.app.ui.screens.pzb

internal sealed class LocationState {
    data object Idle : LocationState()

    data object Requesting : LocationState()

    data class Captured(
        val lat: Double,
        val lon: Double,
    ) : LocationState()

    data class Failed(
        val msg: String,
    ) : LocationState()

    data object Denied : LocationState()
}
