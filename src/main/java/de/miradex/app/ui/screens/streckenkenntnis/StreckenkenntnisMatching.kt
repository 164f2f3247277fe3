/*
 * Compares a recorded GPS track with stored route items, scoring how much of each route was driven
 * and picking out stretches of the track that lie near no stored point. Distances come from a
 * spherical haversine formula. analyzeRecording calls it for every pair of points. It hands each
 * run of unmatched points to collectSegment, which drops runs that are too short or too sparse.
 */
package de.miradex.app.ui.screens.streckenkenntnis

import de.miradex.app.data.model.StreckenkenntnisItem
import de.miradex.app.data.model.StreckenkenntnisKind
import de.miradex.app.data.model.StreckenkenntnisWaypoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

private const val MATCH_RADIUS_M = 80.0    // Gefahrene Punkte mit gespeicherten Items abgleichen
private const val MIN_SEGMENT_DISTANCE_M = 150.0  // Unbekannte Segmente darunter ignorieren
/**
 * Runs with fewer waypoints than this are dropped before their distance is measured.
 */
private const val MIN_SEGMENT_WAYPOINTS = 4

/**
 * Returns the great-circle distance in metres between two points given in degrees, on a sphere of
 * radius 6,371 km; for example, 0.001° of latitude apart gives about 111 m.
 */
fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val earthRadiusM = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLon / 2) * sin(dLon / 2)
    return earthRadiusM * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/**
 * Ordnet die aufgezeichneten GPS-Punkte den bereits gespeicherten Strecken zu
 * (Abdeckungsgrad pro Strecke) und bildet daraus Segmente, die gefahren,
 * aber noch nicht einzeln angelegt wurden.
 */
fun analyzeRecording(
    recording: List<StreckenkenntnisWaypoint>,
    stored: List<StreckenkenntnisItem>
): RecordingAnalysis {
    // With fewer than two points there is no distance or segment, so empty lists and a total of
    // zero are returned.
    if (recording.size < 2) {
        return RecordingAnalysis(emptyList(), emptyList(), 0.0)
    }

    // Abdeckungsgrad je gespeicherter Strecke
    val candidates = stored.filter { it.kind == StreckenkenntnisKind.STRECKE && it.waypoints.size >= 2 }
    // Coverage is the share of an item's waypoints within 80 m of any recorded point; 3 of 20
    // gives 0.15 and is kept, while 2 of 20 is dropped. Every item point is tested against every
    // recorded point.
    val matched = candidates.mapNotNull { item ->
        val covered = item.waypoints.count { waypoint ->
            recording.any { point -> haversineMeters(waypoint.latitude, waypoint.longitude, point.latitude, point.longitude) <= MATCH_RADIUS_M }
        }
        val coverage = covered.toDouble() / item.waypoints.size
        if (coverage >= 0.15) MatchedItem(item, coverage, covered, item.waypoints.size) else null
    }.sortedByDescending { it.coverage }

    // Jeder Punkt der aufgezeichneten Strecke gilt als bekannt, wenn er nahe an
    // irgendeinem Punkt einer gespeicherten Strecke liegt
    val allStored = candidates.flatMap { it.waypoints }
    val knownMask = recording.map { point ->
        allStored.any { stored -> haversineMeters(point.latitude, point.longitude, stored.latitude, stored.longitude) <= MATCH_RADIUS_M }
    }

    // Zusammenhängende Läufe unbekannter Punkte -> Segmente
    val unknownSegments = mutableListOf<UnknownSegment>()
    var current = mutableListOf<StreckenkenntnisWaypoint>()
    // A known point closes the current run, which is passed on before a fresh list is started so
    // each segment keeps its own points.
    recording.forEachIndexed { index, point ->
        if (!knownMask[index]) {
            current.add(point)
        } else {
            if (current.isNotEmpty()) {
                collectSegment(current)?.let { unknownSegments.add(it) }
                current = mutableListOf()
            }
        }
    }
    // A run that reaches the end of the track has no known point after it, so it is flushed here.
    if (current.isNotEmpty()) {
        collectSegment(current)?.let { unknownSegments.add(it) }
    }

    // The total covers known and unknown stretches alike.
    val totalDistance = recording.zipWithNext { a, b ->
        haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)
    }.sum()

    return RecordingAnalysis(matched, unknownSegments, totalDistance)
}

private fun collectSegment(points: List<StreckenkenntnisWaypoint>): UnknownSegment? {
    if (points.size < MIN_SEGMENT_WAYPOINTS) return null
    val distance = points.zipWithNext { a, b ->
        haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)
    }.sum()
    // For example, four points 40 m apart add up to 120 m and are dropped.
    if (distance < MIN_SEGMENT_DISTANCE_M) return null
    return UnknownSegment(points, distance)
}
