/*
 * Renders the detail card for one forced-braking entry: a header with title, formatted time and
 * status badge, an optional location card, then the actions that fit its state. Unsubmitted
 * entries get a status toggle and, once company data is present, a send button; submitted entries
 * show the submission info instead. Sending runs in the caller's coroutine scope and reports back
 * only through the shared sending and feedback state holders, which this card both reads and
 * writes.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.miradex.app.data.model.CompanyInfo
import de.miradex.app.data.model.CompanyPZBStatus
import de.miradex.app.data.model.PZBEntryStatus
import de.miradex.app.data.model.PZBForcedBrakingEntry
import de.miradex.app.data.repository.Repositories
import de.miradex.app.util.Format

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PZBEntryDetailCardContent(
    private val entry: PZBForcedBrakingEntry,
    private val isSubmitted: Boolean,
    private val scope: CoroutineScope,
    private val serverStatus: CompanyPZBStatus?,
    private val statusTitle: String,
    private val statusColor: Color,
    private val statusIcon: ImageVector,
    private val company: State<CompanyInfo?>,
    private val sending: MutableState<Boolean>,
    private val feedback: MutableState<String?>
) {
    /**
     * Being an operator, an instance can be called like a composable function inside a card's
     * column.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(entry.displayTitle, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    Text(Format.dateTime(entry.occurredAtMillis), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                StatusBadge(statusTitle, statusColor, statusIcon)
            }
            // The !! calls throw if hasLocation is true while either coordinate is null.
            if (entry.hasLocation) LocationCard(entry.latitude!!, entry.longitude!!)
            if (!isSubmitted) {
                // The new status is chosen when the button is clicked: ERFASST becomes GEMELDET,
                // and any other status becomes ERFASST.
                StatusToggleButton(entry.statusEnum) { Repositories.pzb.setStatus(entry.id, if (entry.statusEnum == PZBEntryStatus.ERFASST) PZBEntryStatus.GEMELDET else PZBEntryStatus.ERFASST) }
            }
            // company.value is read during composition, so the send or submitted section appears
            // once the company state is filled.
            if (company.value != null) {
                if (!isSubmitted) {
                    // Disabling while sending.value is true blocks a second launch until the flag
                    // is cleared through the passed setter.
                    Button(onClick = { scope.launch { submitEntry(entry, { feedback.value = it }, { sending.value = it }) } }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !sending.value) {
                        SendButtonContent(sending)
                    }
                } else {
                    SubmittedInfo(entry, serverStatus)
                }
            }
            // Writing a message into feedback from the send coroutine recomposes this banner; null
            // hides it.
            feedback.value?.let {
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                    FeedbackContent(it)
                }
            }
        }
    }
}
