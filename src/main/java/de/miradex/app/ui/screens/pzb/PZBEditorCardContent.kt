/*
 * Renders the time editor for one forced-braking entry held in a caller-owned MutableState. Each
 * button writes back a copy of the whole entry in which only occurredAtMillis changes, so Compose
 * recomposes and the date label shows the new value. Relative shifts go through adjust, which uses
 * Calendar arithmetic in the device's default time zone. "Jetzt" instead overwrites the time with
 * the current clock value.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.miradex.app.data.model.PZBForcedBrakingEntry
import de.miradex.app.util.Format
import java.util.Calendar

// ── Zwangsbremsung ───────────────────────────────────────

@Composable
internal fun ColumnScope.PZBCardContent(entryState: MutableState<PZBForcedBrakingEntry>) {
    Column(
        modifier            = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ---- Ereignis ----
        SectionHeader("Ereignis", Icons.Default.Event)

        // Day row: a minus button, the date label filling the remaining width through weight(1f),
        // a plus button and a reset to now.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Calendar normalises a day step across month ends, so 1 March 10:00 minus one day
            // gives the last day of February at 10:00, with the wall-clock time kept.
            IconButton(onClick = {
                entryState.value = entryState.value.copy(
                    occurredAtMillis = adjust(entryState.value.occurredAtMillis, Calendar.DAY_OF_MONTH, -1)
                )
            }) { Icon(Icons.Default.Remove, "-1 Tag") }

            // The label reads the state on every recomposition, so it reflects a change from any
            // of the buttons, including the hour and minute row below.
            Text(
                text     = Format.dateTime(entryState.value.occurredAtMillis),
                modifier = Modifier.weight(1f),
                style    = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )

            IconButton(onClick = {
                entryState.value = entryState.value.copy(
                    occurredAtMillis = adjust(entryState.value.occurredAtMillis, Calendar.DAY_OF_MONTH, 1)
                )
            }) { Icon(Icons.Default.Add, "+1 Tag") }

            // Sets an absolute timestamp rather than calling adjust, so earlier shifts are
            // discarded.
            TextButton(onClick = {
                entryState.value = entryState.value.copy(
                    occurredAtMillis = System.currentTimeMillis()
                )
            }) { Text("Jetzt") }
        }

        // Four equally weighted buttons share the row width, and maxLines = 1 keeps their labels
        // from wrapping when space is narrow.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = {
                    entryState.value = entryState.value.copy(
                        occurredAtMillis = adjust(entryState.value.occurredAtMillis, Calendar.HOUR_OF_DAY, -1)
                    )
                },
                modifier = Modifier.weight(1f)
            ) { Text("-1 Std", maxLines = 1) }

            // Minute steps borrow from the hour, so 10:05 becomes 09:50.
            OutlinedButton(
                onClick = {
                    entryState.value = entryState.value.copy(
                        occurredAtMillis = adjust(entryState.value.occurredAtMillis, Calendar.MINUTE, -15)
                    )
                },
                modifier = Modifier.weight(1f)
            ) { Text("-15 Min", maxLines = 1) }

            OutlinedButton(
                onClick = {
                    entryState.value = entryState.value.copy(
                        occurredAtMillis = adjust(entryState.value.occurredAtMillis, Calendar.MINUTE, 15)
                    )
                },
                modifier = Modifier.weight(1f)
            ) { Text("+15 Min", maxLines = 1) }

            OutlinedButton(
                onClick = {
                    entryState.value = entryState.value.copy(
                        occurredAtMillis = adjust(entryState.value.occurredAtMillis, Calendar.HOUR_OF_DAY, 1)
                    )
                },
                modifier = Modifier.weight(1f)
            ) { Text("+1 Std", maxLines = 1) }
        }

    }
}

/**
 * Builds a fresh Calendar on each call, so no state is shared between clicks, and returns the
 * shifted epoch milliseconds.
 */
private fun adjust(baseMillis: Long, field: Int, amount: Int): Long =
    Calendar.getInstance().also { cal ->
        cal.timeInMillis = baseMillis
        // add carries overflow into larger fields, so 23:50 plus 15 minutes becomes 00:05 on the
        // next day.
        cal.add(field, amount)
    }.timeInMillis
