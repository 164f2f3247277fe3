/*
 * Splits parking duration at 24 hours into two labelled ranges.
 */
package de.miradex.app.ui.screens.holding

enum class HoldingForceParkingDuration(val title: String) {
    UP_TO_24H(title = "≤ 24 h"),
    ABOVE_24H(title = "> 24 h")
}
