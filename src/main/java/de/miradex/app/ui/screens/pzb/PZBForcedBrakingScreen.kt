/*
 * Shows the recorded forced-braking entries and lets the user filter them, refresh company data
 * and start a new entry. Entries, the linked company, the company template and the sync status
 * come from repository flows collected with lifecycle awareness, so the screen recomposes whenever
 * the repository emits. On first entry and on each tap of the refresh button it runs the same two
 * calls: refreshTemplates, then refreshReportStatus, and only when a session token exists. A new
 * entry is built from the current template and held in local state, which opens PZBEditor over the
 * scaffold until it is saved or dismissed. Tapping a row navigates to the detail route for that
 * entry's id.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.miradex.app.R
import de.miradex.app.data.model.CompanyPZBStatus
import de.miradex.app.data.model.PZBForcedBrakingEntry
import de.miradex.app.data.model.PZBTemplate
import de.miradex.app.data.repository.Repositories
import de.miradex.app.data.repository.TemplateSyncStatus
import de.miradex.app.ui.Routes
import de.miradex.app.ui.theme.ErrorRed
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.util.Format

import kotlinx.coroutines.launch

/**
 * Liste der erfassten Zwangsbremsungen, mit:
 *  - Filter (Offen / Alle)
 *  - Sync-Status-Banner mit letztem Erfolg/Fehler des Template-Refreshs, sobald ein Unternehmen gekoppelt ist
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PZBForcedBrakingScreen(navController: NavController) {
    val entries by Repositories.pzb.entries.collectAsStateWithLifecycle()
    val company by Repositories.company.company.collectAsStateWithLifecycle()
    val companyTemplate by Repositories.pzb.companyTemplate.collectAsStateWithLifecycle()
    val syncStatus by Repositories.company.templateSyncStatus.collectAsStateWithLifecycle()

    // A non-null value means the editor is open with this unsaved entry. Setting it back to null
    // closes the editor.
    var creatingEntry by remember { mutableStateOf<PZBForcedBrakingEntry?>(null) }
    // The filter starts on OFFEN. Plain remember keeps it across recompositions but not across
    // configuration changes, which reset it to OFFEN.
    var filter by remember { mutableStateOf(Filter.OFFEN) }
    // This is true while a manual refresh runs. It disables the refresh button so a second tap
    // cannot start an overlapping pair of calls.
    var isRefreshing by remember { mutableStateOf(false) }
    // The scope is tied to this composition, so a running manual refresh is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Beim ersten Betreten: sicherstellen, dass die Vorlage frisch ist.
    LaunchedEffect(Unit) {
        // The token is read once, when the effect starts. If it is null, no refresh happens and
        // nothing is reported to the user.
        val token = Repositories.session.token
        if (token != null) {
            // Each call is wrapped on its own, so a failed template refresh still lets the
            // report-status refresh run. Any exception is discarded at this point.
            runCatching { Repositories.company.refreshTemplates(token) }
            runCatching { Repositories.pzb.refreshReportStatus(token) }
        }
    }

    // The list is recomputed only when the entries or the filter change, not on every
    // recomposition.
    val filtered = remember(entries, filter) {
        when (filter) {
            // OFFEN keeps only ERFASST entries. Any other status, such as GEMELDET, shows up only
            // under ALLE.
            Filter.OFFEN -> entries.filter {
                it.statusEnum == de.miradex.app.data.model.PZBEntryStatus.ERFASST
            }
            Filter.ALLE -> entries
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                },
                title = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.pzb_title), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                        Text(stringResource(R.string.pzb_subtitle), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    }
                },
                actions = {
                    if (company != null) {
                        // The manual refresh button appears only when a company is linked. The
                        // first-entry refresh above does not check for a company.
                        IconButton(
                            onClick = {
                                isRefreshing = true
                                scope.launch {
                                    val token = Repositories.session.token
                                    if (token != null) {
                                        runCatching { Repositories.company.refreshTemplates(token) }
                                        runCatching { Repositories.pzb.refreshReportStatus(token) }
                                    }
                                    // The flag is reset after both calls whatever their outcome,
                                    // and also when the token is null, so the button is enabled
                                    // again.
                                    isRefreshing = false
                                }
                            },
                            enabled = !isRefreshing,
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.common_refresh))
                        }
                    }
                    IconButton(onClick = { navController.navigate(Routes.PZB_TEMPLATE) }) {
                        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.common_settings))
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { creatingEntry = Repositories.pzb.buildEntryFromCurrentTemplate() },
            ) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.pzb_new))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.pzb_new))
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Sync-Status-Banner, nur wenn ein Unternehmen gekoppelt ist
            if (company != null) {
                // Without a linked company there is no banner, and the filter bar moves to the
                // top.
                TemplateSyncBanner(
                    template = companyTemplate,
                    status = syncStatus,
                )
            }

            // Both counts are taken over all entries, whatever filter is active, so switching
            // chips does not change the numbers. For example, 5 entries with 2 in ERFASST show
            // "Offen · 2" and "Alle · 5".
            FilterBar(
                current = filter,
                openCount = entries.count { it.statusEnum == de.miradex.app.data.model.PZBEntryStatus.ERFASST },
                totalCount = entries.size,
                onChange = { filter = it },
            )

            // An empty filtered list shows the empty state, whose title depends on the filter.
            // This can happen even when entries exist, for example with OFFEN and no ERFASST
            // entries.
            if (filtered.isEmpty()) {
                EmptyState(filter = filter)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id ties each row to its entry when the list changes. Ids must be
                    // unique among the listed entries, because LazyColumn rejects duplicate keys.
                    items(filtered, key = { it.id }) { entry ->
                        EntryRow(
                            entry = entry,
                            onClick = { navController.navigate(Routes.pzbDetail(entry.id)) },
                        )
                    }
                }
            }
        }
    }

    // The editor is composed after the Scaffold, so it is drawn above it. Dismissing it drops the
    // built entry without saving. Saving hands the edited entry to the repository first and only
    // then closes the editor.
    creatingEntry?.let { initial ->
        PZBEditor(
            initial = initial,
            isNew = true,
            onDismiss = { creatingEntry = null },
            onSave = { saved ->
                Repositories.pzb.save(saved)
                creatingEntry = null
            },
        )
    }
}

/**
 * Renders two chips that work as exclusive choices. The caller owns the filter state, and this
 * composable only reports taps through onChange.
 */
@Composable
private fun FilterBar(
    current: Filter,
    openCount: Int,
    totalCount: Int,
    onChange: (Filter) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tapping the chip that is already selected calls onChange again with the same value; the
        // chip does not toggle off.
        FilterChip(
            selected = current == Filter.OFFEN,
            onClick = { onChange(Filter.OFFEN) },
            label = { Text("Offen · $openCount") },
        )
        FilterChip(
            selected = current == Filter.ALLE,
            onClick = { onChange(Filter.ALLE) },
            label = { Text("Alle · $totalCount") },
        )
    }
}

/**
 * Chooses one of three looks, and the order of the checks matters: an Error status wins first,
 * then a template with at least one field, then a neutral fallback. The same order is repeated for
 * the icon, the colours, the title and the subtitle, so changing a condition in one place means
 * changing it in all four.
 */
@Composable
private fun TemplateSyncBanner(template: PZBTemplate?, status: TemplateSyncStatus) {
    // Both colours are declared without a value and assigned exactly once in the when below.
    // Kotlin's definite-assignment check requires every branch to set both.
    val container: androidx.compose.ui.graphics.Color
    val content: androidx.compose.ui.graphics.Color
    val icon = when {
        status is TemplateSyncStatus.Error -> Icons.Default.ErrorOutline
        // A template whose field list is empty counts as no template and falls through to the
        // neutral state.
        template != null && template.fields.isNotEmpty() -> Icons.Default.Business
        else -> Icons.Default.CloudOff
    }

    when {
        status is TemplateSyncStatus.Error -> {
            container = MaterialTheme.colorScheme.errorContainer
            content = MaterialTheme.colorScheme.onErrorContainer
        }
        template != null && template.fields.isNotEmpty() -> {
            container = MaterialTheme.colorScheme.primaryContainer
            content = MaterialTheme.colorScheme.onPrimaryContainer
        }
        else -> {
            container = MaterialTheme.colorScheme.surfaceVariant
            content = MaterialTheme.colorScheme.onSurfaceVariant
        }
    }

    val title = when {
        status is TemplateSyncStatus.Error -> "EVU-Vorlage konnte nicht geladen werden"
        template != null && template.fields.isNotEmpty() -> "EVU-Vorlage aktiv"
        else -> "Keine EVU-Vorlage verfügbar"
    }

    // The subtitle has a fourth case that the other blocks lack. A Success status with no usable
    // template reports how many templates the server returned, for example "(3 insgesamt)"
    // followed by the sync time. The final else covers statuses that are neither Error nor
    // Success.
    val subtitle = buildString {
        when {
            status is TemplateSyncStatus.Error -> {
                // The is-check in the branch condition smart-casts status, so message and atMillis
                // can be read here.
                append(status.message)
                append(" · Letzter Versuch ").append(Format.dateTime(status.atMillis))
            }
            template != null && template.fields.isNotEmpty() -> {
                // A blank template name falls back to a generic label. The field count follows it,
                // for example "· 7 Felder".
                append(template.name.ifBlank { "Zwangsbremsungs-Vorlage vom Unternehmen" })
                append(" · ").append(template.fields.size).append(" Felder")
                // The sync time is appended only for a Success status. A usable template shown
                // under any other status carries no timestamp.
                if (status is TemplateSyncStatus.Success) {
                    append(" · Sync ").append(Format.dateTime(status.atMillis))
                }
            }
            status is TemplateSyncStatus.Success -> {
                append("Keine aktive Zwangsbremsungs-Vorlage auf dem Server (")
                append(status.templateCount).append(" insgesamt) · ")
                append(Format.dateTime(status.atMillis))
            }
            else -> append("Noch nicht synchronisiert. Tippe oben auf Aktualisieren.")
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = container,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = content)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = content, fontWeight = FontWeight.SemiBold)
                // The subtitle uses the banner's content colour at 85% opacity, so it reads as
                // secondary to the title.
                Text(subtitle, color = content.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Only the title changes with the filter: OFFEN says there are no open reports, ALLE says there
 * are no reports yet. The icon and the hint text are the same in both cases.
 */
@Composable
private fun EmptyState(filter: Filter) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Default.Report,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            if (filter == Filter.OFFEN) "Keine offenen Meldungen" else "Noch keine Meldungen",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Erfasse eine Zwangsbremsung, speichere sie lokal oder sende sie an dein Unternehmen.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Picks the icon, colour and label from the first matching rule. A submitted entry marked ERLEDIGT
 * by the company comes first, then any submitted entry, then a local GEMELDET status, and
 * everything else falls back to "Erfasst". Submission therefore outranks the local status.
 */
@Composable
private fun EntryRow(entry: PZBForcedBrakingEntry, onClick: () -> Unit) {
    // The Triple is destructured into three values, so every branch must give the same three kinds
    // of value in the same order.
    val (statusIcon, statusColor, statusLabel) = when {
        entry.isSubmitted && entry.companyStatusEnum == CompanyPZBStatus.ERLEDIGT ->
            Triple(Icons.Default.CheckCircle, SuccessGreen, "Vom EVU erledigt")
        entry.isSubmitted ->
            Triple(Icons.Default.Send, MaterialTheme.colorScheme.primary, "An EVU gesendet")
        entry.statusEnum == de.miradex.app.data.model.PZBEntryStatus.GEMELDET ->
            Triple(Icons.Default.CheckCircle, SuccessGreen, "Gemeldet")
        else ->
            Triple(Icons.Default.HourglassTop, ErrorRed, "Erfasst")
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A circle filled with a gradient from 25% to 8% opacity of the status colour, with
            // the full-colour icon centred on it.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                statusColor.copy(alpha = 0.25f),
                                statusColor.copy(alpha = 0.08f),
                            ),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(statusIcon, contentDescription = null, tint = statusColor)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    entry.displayTitle,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // The train number and the kilometre are added only when valueFor returns a
                // non-null value; the date is always added. For example, train number 4711 with no
                // kilometre gives "Zug 4711 · " followed by the formatted date.
                val sub = buildList {
                    entry.valueFor(de.miradex.app.data.model.PZBFieldKind.ZUGNUMMER)?.let { add("Zug $it") }
                    entry.valueFor(de.miradex.app.data.model.PZBFieldKind.STRECKENKILOMETER)?.let { add("km $it") }
                    add(Format.dateTime(entry.occurredAtMillis))
                }.joinToString(" · ")
                Text(
                    sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(statusLabel, statusColor)
                    // The attachment icon and count appear only when the entry has at least one
                    // attachment.
                    if (entry.attachments.isNotEmpty()) {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            Icons.Default.AttachFile,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.outline,
                        )
                        Text(
                            " ${entry.attachments.size}",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The location marker is only an icon, with no coordinates shown.
                    if (entry.hasLocation) {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            Icons.Default.LocationOn,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.outline,
                        )
                    }
                }
            }
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

/**
 * Draws the label in the given colour on a background of the same colour at 15% opacity, so each
 * status keeps one matching hue.
 */
@Composable
private fun StatusPill(label: String, color: androidx.compose.ui.graphics.Color) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.15f),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
        )
    }
}
