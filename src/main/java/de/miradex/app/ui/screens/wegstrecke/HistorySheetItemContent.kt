/*
 * Renders one saved distance measurement as a list row: a text column with label, a summary line
 * of distance, duration and average speed, and the creation date, followed by a trailing delete
 * button that reports the measurement's id to the caller's onDelete.
 */
package de.miradex.app.ui.screens.wegstrecke

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.miradex.app.data.model.WegstreckeMeasurement
import de.miradex.app.util.Format
import de.miradex.app.util.formatDuration

/**
 * Row content for one measurement: label, distance · time · avg km/h, date, delete button.
 */
@Composable
internal fun HistorySheetItemContent(
    onDelete: (String) -> Unit,
    measurement: WegstreckeMeasurement,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all remaining row width, keeping the delete button
        // pinned at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = measurement.label, fontWeight = FontWeight.SemiBold)
            // Joins the three formatted values with middle dots and appends the unit suffix " km/h
            // Ø" after the average speed.
            Text(
                text = Format.distance(measurement.distanceMeters) + " · " + formatDuration(measurement.durationSeconds) + " · " + Format.number(measurement.averageKmh) + " km/h Ø",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = Format.dateTime(measurement.createdAtMillis),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Only the id is passed back, so the caller must find the measurement to delete by its id.
        IconButton(onClick = { onDelete(measurement.id) }) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
