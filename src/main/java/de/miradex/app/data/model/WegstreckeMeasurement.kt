/*
 * Stores a labelled distance measurement with its duration and derives the average speed from
 * them.
 */
package de.miradex.app.data.model

import java.util.UUID

data class WegstreckeMeasurement(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val distanceMeters: Double,
    val durationSeconds: Long,
    val createdAtMillis: Long = System.currentTimeMillis()
) {
    /**
     * Converts m/s to km/h by multiplying by 3.6, and a duration of zero or less gives 0.0. For
     * example, 1000 m in 100 s gives 36.0.
     */
    val averageKmh: Double
        get() = if (durationSeconds <= 0) 0.0 else (distanceMeters / durationSeconds.toDouble()) * 3.6
}
