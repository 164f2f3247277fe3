/*
 * Shows one PZB entry, looked up by id in the repository's entries flow. It shows a status badge
 * worked out from the local and company status, the company's note, the non-blank values with
 * their icons and the attachments. The upper card is built by PZBEntryDetailCardContent, which
 * shares the screen's coroutine scope, the company state and the remembered sending and feedback
 * holders. Deleting, from here or from the editor, removes the entry from the flow; the lookup
 * then yields null and the screen pops back. The internal composables below draw a status badge, a
 * location line, the status toggle, send-button content, submission details and feedback text.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import de.miradex.app.data.model.CompanyPZBStatus
import de.miradex.app.data.model.PZBEntryStatus
import de.miradex.app.data.model.PZBForcedBrakingEntry
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.theme.ErrorRed
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.util.Format
import java.util.Locale

/** Detailansicht eines PZB-Eintrags: Status, Senden an die Firma, Werte, Anhänge, Bearbeiten und Löschen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PZBEntryDetailScreen(navController: NavController, id: String) {
    // Uses collectAsState, so it keeps collecting while the screen is in the back stack.
    val entries by Repositories.pzb.entries.collectAsState()
    // Passed on as a State object so the card content reads the current company itself.
    val company = Repositories.company.company.collectAsState()
    // Yields null both for an unknown id and right after the entry was deleted.
    val entry = entries.firstOrNull { it.id == id }
    val scope = rememberCoroutineScope()
    // Remembered here and passed down as holders, so the card content can set them and keep them
    // across recompositions.
    val sending = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }

    // A missing (or just deleted) entry goes back once.
    if (entry == null) {
        LaunchedEffect(Unit) { navController.popBackStack() }
        // Returning here means nothing below is composed while the entry is null.
        return
    }
    val serverStatus = entry.companyStatusEnum
    // The order of the branches matters. A submitted entry with server status ERLEDIGT gets the
    // green check. Any other submitted entry, whatever its server status (including none), shows
    // EINGEREICHT. Unsubmitted entries show GEMELDET in green; anything else shows ERFASST in red
    // with an hourglass.
    val (statusTitle, statusColor, statusIcon) = when {
        entry.isSubmitted && serverStatus == CompanyPZBStatus.ERLEDIGT -> Triple(serverStatus.title, SuccessGreen, Icons.Default.CheckCircle)
        entry.isSubmitted -> Triple(CompanyPZBStatus.EINGEREICHT.title, MaterialTheme.colorScheme.primary, Icons.Default.Send)
        entry.statusEnum == PZBEntryStatus.GEMELDET -> Triple(PZBEntryStatus.GEMELDET.title, SuccessGreen, Icons.Default.CheckCircle)
        else -> Triple(PZBEntryStatus.ERFASST.title, ErrorRed, Icons.Default.HourglassTop)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Zwangsbremsung") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    IconButton(onClick = { editing = true }) { Icon(Icons.Default.Edit, contentDescription = "Bearbeiten") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(shape = RoundedCornerShape(16.dp)) {
                // The call returns a function that is invoked at once with the card's ColumnScope,
                // so its content lays out inside the card's column.
                PZBEntryDetailCardContent(entry, entry.isSubmitted, scope, serverStatus, statusTitle, statusColor, statusIcon, company, sending, feedback)(this)
            }
            // The note block appears only for a non-null, non-blank note.
            entry.companyNote?.takeIf { it.isNotBlank() }?.let { note ->
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Text("Notiz des Unternehmens", fontWeight = FontWeight.SemiBold)
                        Text(note, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            Card(shape = RoundedCornerShape(16.dp)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Values that are blank are left out of the list.
                    entry.values.filter { it.value.isNotBlank() }.forEach { v ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(PZBIconCatalog.icon(v.effectiveIcon), null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                            Text(v.effectiveLabel, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(v.value, fontWeight = FontWeight.Medium)
                        }
                    }
                    // This runs directly during composition, so it runs again on every
                    // recomposition of this column.
                    Repositories.pzb.loadAttachments(entry).forEach { (att, file) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.AttachFile, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            // When the stored display name is blank, the file's own name is shown.
                            Text(att.displayName.ifBlank { file.name }, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            OutlinedButton(onClick = { editing = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Edit, null)
                Spacer(Modifier.width(8.dp))
                Text("Bearbeiten")
            }
            TextButton(
                onClick = { Repositories.pzb.delete(entry.id) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                Icon(Icons.Default.Delete, null)
                Spacer(Modifier.width(8.dp))
                Text("Eintrag löschen")
            }
        }
    }

    // The editor is composed over the screen. Saving writes the entry and closes the editor.
    // Deleting closes it first, after which the null lookup pops the screen.
    if (editing) {
        PZBEditor(
            initial = entry,
            isNew = false,
            onDismiss = { editing = false },
            onSave = { Repositories.pzb.save(it); editing = false },
            onDelete = { editing = false; Repositories.pzb.delete(entry.id) },
        )
    }
}

/**
 * The background is the given colour at 15% opacity, with the icon and text in the full colour.
 */
@Composable
internal fun StatusBadge(title: String, color: Color, icon: ImageVector) {
    Surface(shape = RoundedCornerShape(10.dp), color = color.copy(alpha = 0.15f)) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = color)
            Spacer(Modifier.width(6.dp))
            Text(title, color = color, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold))
        }
    }
}

/**
 * Locale.US forces a decimal point whatever the device locale. Latitude 1.5 and longitude 2.25
 * appear as "Standort: 1.50000, 2.25000".
 */
@Composable
internal fun LocationCard(lat: Double, lon: Double) {
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocationOn, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text("Standort: %.5f, %.5f".format(Locale.US, lat, lon), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The label names the status the tap leads to: ERFASST offers "Als gemeldet markieren", and every
 * other status offers "Als erfasst markieren".
 */
@Composable
internal fun StatusToggleButton(status: PZBEntryStatus, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(if (status == PZBEntryStatus.ERFASST) "Als gemeldet markieren" else "Als erfasst markieren")
    }
}

/**
 * While sending is true a small spinner in onPrimary comes before the send icon. The text itself
 * never changes.
 */
@Composable
internal fun SendButtonContent(sending: MutableState<Boolean>) {
    if (sending.value) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
        Spacer(Modifier.width(8.dp))
    }
    Icon(Icons.Default.Send, null)
    Spacer(Modifier.width(8.dp))
    Text("An Unternehmen senden")
}

/**
 * Each detail line appears only when its value exists. The submission time goes through
 * Format.dateTime.
 */
@Composable
internal fun SubmittedInfo(entry: PZBForcedBrakingEntry, serverStatus: CompanyPZBStatus?) {
    Surface(shape = RoundedCornerShape(12.dp), color = SuccessGreen.copy(alpha = 0.15f)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text("✓ An Unternehmen gesendet", color = SuccessGreen, fontWeight = FontWeight.SemiBold)
            entry.submittedAtMillis?.let { Text("Gesendet: ${Format.dateTime(it)}", style = MaterialTheme.typography.bodySmall) }
            entry.serverReportId?.let { Text("Meldung Nr. $it", style = MaterialTheme.typography.bodySmall) }
            serverStatus?.let { Text("Status: ${it.title}", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Shows the given text with padding in the small body style.
 */
@Composable
internal fun FeedbackContent(text: String) {
    Text(text, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
}
