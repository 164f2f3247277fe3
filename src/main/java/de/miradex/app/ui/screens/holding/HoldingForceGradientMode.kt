/*
 * Splits gradients at 2.5 per mille into two labelled ranges.
 */
package de.miradex.app.ui.screens.holding

enum class HoldingForceGradientMode(val title: String) {
    UP_TO_2_5(title = "Bis 2,5 ‰"),
    ABOVE_2_5(title = "Über 2,5 ‰")
}
