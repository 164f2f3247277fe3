/*
 * Records one position with a random UUID id and a capture time that defaults to now.
 */
package de.miradex.app.data.model

import java.util.UUID

data class StreckenkenntnisWaypoint(
    val id: String = UUID.randomUUID().toString(),
    val latitude: Double,
    val longitude: Double,
    val recordedAtMillis: Long = System.currentTimeMillis()
)
