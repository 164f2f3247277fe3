/*
 * Bundles one result; the requested weight may be fractional, while the selected weight is whole.
 */
package de.miradex.app.ui.screens.holding

data class HoldingForceResult(
    val requestedWeight: Double,
    val selectedWeight: Int,
    val usedGradientLabel: String,
    val requiredForceKN: Int
)
