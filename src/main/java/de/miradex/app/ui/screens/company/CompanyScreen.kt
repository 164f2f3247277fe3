/*
 * Company page that switches on the company flow from Repositories.company. Without a company it
 * shows the invite-code card. With one it shows contact data, the templates, the template sync
 * status and a leave action behind a confirmation dialog. The company is refreshed once on entry,
 * and templates are fetched per type whenever the company id changes; both need the session token.
 * Local UI state is held in MutableState objects that are passed to helper functions, which write
 * their results back into them.
 */
package de.miradex.app.ui.screens.company

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.CompanyTemplate
import de.miradex.app.data.model.CompanyTemplateType
import de.miradex.app.data.repository.Repositories
import de.miradex.app.data.repository.TemplateSyncStatus
import de.miradex.app.ui.theme.ErrorRed
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.util.Format
import kotlinx.coroutines.launch

/** Unternehmen: ohne Firma der Einladungscode, sonst Firmendaten, Vorlagen und Verlassen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyScreen(navController: NavController) {
    // A null company means the user has no company; this decides which card is shown and whether
    // templates are loaded.
    val company by Repositories.company.company.collectAsStateWithLifecycle()
    // Comes from the repository; this screen only displays it.
    val syncStatus by Repositories.company.templateSyncStatus.collectAsStateWithLifecycle()
    // Scope tied to this composition. The invite submit and the leave call run in it and are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // These use plain remember, so they survive recomposition but reset when the activity is
    // recreated. They are kept as MutableState objects rather than delegates so that helper
    // functions can read and write them.
    val inviteCode = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val showLeaveDialog = remember { mutableStateOf(false) }
    val templates = remember { mutableStateOf<List<CompanyTemplate>>(emptyList()) }

    // Runs once per entry into composition. Without a token nothing is refreshed, and the screen
    // shows whatever company value the repository already holds.
    LaunchedEffect(Unit) { Repositories.session.token?.let { Repositories.company.refresh(it) } }
    // Die Vorlagen der Firma, je Typ vom Server geholt.
    LaunchedEffect(company?.id) {
        val token = Repositories.session.token
        // Keyed on company?.id, so it reruns when the user joins, leaves or switches company; a
        // null company or a missing token clears the list. It makes one request per
        // CompanyTemplateType entry, one after another in entries order. A failed request
        // contributes an empty list for that type only, so if one type's request fails, the other
        // types' templates still appear.
        templates.value = if (company == null || token == null) emptyList() else CompanyTemplateType.entries.flatMap { t ->
            runCatching { ApiClient.api.companyTemplates(ApiClient.authHeader(token), t.slug).templates }.getOrDefault(emptyList())
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Unternehmen") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                }
            },
        )
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Copied to a local val so Kotlin can smart-cast it to non-null; a read of a delegated
            // property cannot be smart-cast.
            val c = company
            if (c == null) {
                // CompanyScreenInviteContent returns a composable lambda, which is invoked
                // immediately with (). It receives the same state objects, so its results show up
                // in this screen.
                Card(Modifier.fillMaxWidth()) { CompanyScreenInviteContent(scope, inviteCode, loading, info, error)() }
            } else {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(c.name, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                        // Only the first character is capitalised, e.g. "admin" becomes "Admin".
                        Text("Rolle: ${c.rolle.replaceFirstChar { it.uppercase() }}")
                        c.kontaktEmail?.let { Text("E-Mail: $it") }
                        c.kontaktTelefon?.let { Text("Telefon: $it") }
                    }
                }
                Text("Vorlagen", style = MaterialTheme.typography.titleMedium)
                // Also shown while the first fetch is still running and when every request failed,
                // because both leave the list empty.
                if (templates.value.isEmpty()) Text("Keine Vorlagen", color = MaterialTheme.colorScheme.onSurfaceVariant)
                templates.value.forEach { t ->
                    val type = CompanyTemplateType.from(t.typ)
                    // The when has no else branch, so a new CompanyTemplateType entry will not
                    // compile until it gets an icon here.
                    val icon = when (type) {
                        CompanyTemplateType.ZWANGSBREMSUNG -> Icons.Default.Report
                        CompanyTemplateType.FLUCHTWEGKONZEPT -> Icons.AutoMirrored.Filled.DirectionsRun
                        CompanyTemplateType.BREMSAUSFALLKONZEPT -> Icons.Default.Warning
                    }
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            TemplateCardIcon(icon, MaterialTheme.colorScheme.primary)
                            Column {
                                Text(type.title, fontWeight = FontWeight.SemiBold)
                                Text(t.name, style = MaterialTheme.typography.bodySmall)
                                t.beschreibung?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                // beschreibung and payload are optional and appear as plain text
                                // only when present.
                                t.payload?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                }
                // The sync status is reported independently of the template list above and is only
                // displayed here.
                when (val s = syncStatus) {
                    TemplateSyncStatus.Never -> Text("Vorlagen noch nicht synchronisiert", style = MaterialTheme.typography.bodySmall)
                    is TemplateSyncStatus.Success -> Text(
                        "Synchronisiert: ${s.templateCount} Vorlagen, ${s.zwangsbremsungFields} Felder (${Format.dateTime(s.atMillis)})",
                        style = MaterialTheme.typography.bodySmall, color = SuccessGreen,
                    )
                    is TemplateSyncStatus.Error -> Text("Sync fehlgeschlagen: ${s.message}", style = MaterialTheme.typography.bodySmall, color = ErrorRed)
                }
                // This button only opens the dialog; leaving happens from the dialog's confirm
                // button.
                OutlinedButton(onClick = { showLeaveDialog.value = true }, Modifier.fillMaxWidth()) {
                    Text("Unternehmen verlassen", color = ErrorRed)
                }
            }
        }
    }

    if (showLeaveDialog.value) {
        // The text falls back to a generic phrase if company is already null. Confirm launches
        // leaveCompany with the dialog flag in the screen scope; dismiss and outside taps only
        // clear the flag.
        AlertDialog(
            onDismissRequest = { showLeaveDialog.value = false },
            title = { Text("Unternehmen verlassen?") },
            text = { Text("Du erhältst danach keine Weisungen und Vorlagen von ${company?.name ?: "dem Unternehmen"} mehr.") },
            confirmButton = { TextButton(onClick = { scope.launch { leaveCompany(showLeaveDialog) } }) { Text("Verlassen") } },
            dismissButton = { TextButton(onClick = { showLeaveDialog.value = false }) { Text("Abbrechen") } },
        )
    }
}
