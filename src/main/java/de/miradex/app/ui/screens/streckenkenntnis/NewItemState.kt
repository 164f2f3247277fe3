/*
 * Holds one unknown segment with its names, distance, waypoint count and saved flag.
 */
package de.miradex.app.ui.screens.streckenkenntnis

data class NewItemState(
    val id: String,
    val name: String,
    val startName: String,
    val endName: String,
    val distanceM: Double,
    val waypointCount: Int,
    val segment: UnknownSegment,
    val saved: Boolean,
)
