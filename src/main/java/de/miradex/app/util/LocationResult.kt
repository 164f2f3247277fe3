/*
 * Outcome of a location capture: coordinates, an error message, or Denied.
 */
package de.miradex.app.util

sealed class LocationResult {
    data class Success(val latitude: Double, val longitude: Double) : LocationResult()
    data class Failed(val message: String) : LocationResult()
    data object Denied : LocationResult()
}
