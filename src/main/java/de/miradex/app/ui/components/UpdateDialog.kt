/*
 * Shows an update prompt built from an UpdateViewModel.PendingUpdate: a title, the installed and
 * new version lines, optional release notes and, for a mandatory update, a warning. The download
 * button hands the APK URL to whatever app handles a view intent. The caller's callbacks decide
 * what remind-later and skip do. When the update is mandatory, tapping outside or pressing back
 * does nothing and the secondary buttons are hidden, so the dialog stays until the caller stops
 * composing it.
 */
package de.miradex.app.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.miradex.app.viewmodel.UpdateViewModel

@Composable
fun UpdateDialog(
    pending: UpdateViewModel.PendingUpdate,
    onRemindLater: () -> Unit,
    onSkip: () -> Unit,
) {
    // Read here because LocalContext can only be read in composable scope; the button's click
    // lambda is not composable, so it uses this captured value.
    val context = LocalContext.current
    val info = pending.info
    AlertDialog(
        onDismissRequest = { if (!pending.mandatory) onRemindLater() },
        icon = {
            Icon(
                Icons.Default.SystemUpdate,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        },
        title = {
            Text(
                if (pending.mandatory) "Update erforderlich" else "Neue Version verfügbar",
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Installiert: 1.0.0 (1)",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "Neu: ${info.versionName} (${info.versionCode})",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // Null notes and blank notes such as "  " both yield no Text, so no empty row or
                // extra 8dp gap appears.
                info.releaseNotes?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
                if (pending.mandatory) {
                    Text(
                        "Deine Version wird nicht mehr unterstützt. Bitte aktualisiere, um die App weiter nutzen zu können.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                runCatching {
                    // Any exception from parsing or starting the activity, such as no app handling
                    // the URI, is swallowed by runCatching, so the click then does nothing. No
                    // callback runs either way, so the dialog stays shown.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            }) { Text("Jetzt herunterladen") }
        },
        dismissButton = {
            if (!pending.mandatory) {
                // Stacks the two text buttons vertically rather than placing them side by side.
                Column {
                    // The callbacks are passed straight through; the dialog keeps no state of its
                    // own.
                    TextButton(onClick = onRemindLater) { Text("Später erinnern") }
                    TextButton(onClick = onSkip) { Text("Version überspringen") }
                }
            }
        }
    )
}
