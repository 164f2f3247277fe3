/*
 * Describes a locally stored station plan and turns its download time into a label reading "Stand"
 * plus the date.
 */
package de.miradex.app.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class SavedStationPlan(
    val code: String,
    val displayName: String,
    val localFilename: String,
    val downloadedAt: Long
) {
    val standText: String
        get() {
            // Formats as dd.MM.yyyy in the device's default time zone, so the shown day can shift
            // across zones.
            val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
            return "Stand ${sdf.format(Date(downloadedAt))}"
        }
}
