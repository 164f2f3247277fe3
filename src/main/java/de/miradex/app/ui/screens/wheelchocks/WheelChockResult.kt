/*
 * Keeps the requested axles and gradient beside the selected ones and the required count.
 */
package de.miradex.app.ui.screens.wheelchocks

data class WheelChockResult(
    val requestedAxles: Double,
    val selectedAxles: Int,
    val requestedGradient: Double,
    val selectedGradient: Double,
    val requiredCount: Int
)
