/*
 * Pairs a run of waypoints with its length in meters.
 */
package de.miradex.app.ui.screens.streckenkenntnis

import de.miradex.app.data.model.StreckenkenntnisWaypoint

data class UnknownSegment(val waypoints: List<StreckenkenntnisWaypoint>, val distanceMeters: Double)
