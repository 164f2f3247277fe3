package de.miradex.app.ui.screens.streckenkenntnis

import android.Manifest
import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import de.miradex.app.data.model.StreckenkenntnisItem
import de.miradex.app.data.model.StreckenkenntnisKind
import de.miradex.app.data.model.StreckenkenntnisStatus
import de.miradex.app.data.model.StreckenkenntnisWaypoint
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.theme.ErrorRed
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.ui.theme.WarningOrange
import de.miradex.app.util.LocationCapture
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Streckenkenntnis: Einträge mit Ablauf, GPS-Aufnahme mit Abgleich, Einstellungen und PDF-Export. */
@SuppressLint("MissingPermission")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreckenkenntnisScreen(navController: NavController) {
    val repo = Repositories.strecken
    val context = LocalContext.current
    val items by repo.items.collectAsStateWithLifecycle()
    val settings by repo.settings.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // null = no dialog; an item with an empty id is a new entry
    var editing by remember { mutableStateOf<StreckenkenntnisItem?>(null) }
    var showSettings by remember { mutableStateOf(false) }

    // Recording state, shared with the callback, the sheet and the button as MutableState handles
    val isRecording = remember { mutableStateOf(false) }
    val distance = remember { mutableStateOf(0.0) }
    val waypoints = remember { mutableStateOf(emptyList<StreckenkenntnisWaypoint>()) }
    val elapsedSeconds = remember { mutableStateOf(0L) }
    val lastLocation = remember { mutableStateOf<Location?>(null) }
    val currentSpeed = remember { mutableStateOf(0f) }
    val callback = remember { StreckenkenntnisLocationCallback(lastLocation, distance, currentSpeed, waypoints) }
    val client = remember { LocationServices.getFusedLocationProviderClient(context) }
    var analysis by remember { mutableStateOf<RecordingAnalysis?>(null) }
    var newItems by remember { mutableStateOf(emptyList<NewItemState>()) }
    var markedIds by remember { mutableStateOf(emptySet<String>()) }

    fun startRecording() {
        distance.value = 0.0; waypoints.value = emptyList(); elapsedSeconds.value = 0L; lastLocation.value = null
        analysis = null; newItems = emptyList(); markedIds = emptySet()
        isRecording.value = true
    }

    fun stopRecording() {
        isRecording.value = false
        val result = analyzeRecording(waypoints.value, items)
        analysis = result
        newItems = result.unknown.mapIndexed { i, seg ->
            NewItemState(UUID.randomUUID().toString(), "Neue Strecke ${i + 1}", "", "", seg.distanceMeters, seg.waypoints.size, seg, false)
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) startRecording()
        else scope.launch { snackbar.showSnackbar("Ohne Standortberechtigung keine Aufnahme") }
    }

    // Location updates run while recording; leaving the screen or stopping removes them.
    DisposableEffect(isRecording.value) {
        if (!isRecording.value) return@DisposableEffect onDispose { }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        StreckenkenntnisLocationDisposable(client, callback)
    }
    LaunchedEffect(isRecording.value) {
        while (isRecording.value) { delay(1000); elapsedSeconds.value += 1 }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Streckenkenntnis", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    IconButton(onClick = { editing = StreckenkenntnisItem(id = "", kind = StreckenkenntnisKind.STRECKE, name = "") }) {
                        Icon(Icons.Default.Add, contentDescription = "Neuer Eintrag")
                    }
                    IconButton(onClick = {
                        scope.launch {
                            val ok = StreckenkenntnisExporter.exportAndShare(context, items, settings)
                            if (!ok) snackbar.showSnackbar(
                                if (items.isEmpty()) "Keine Einträge zum Exportieren" else "PDF-Export fehlgeschlagen"
                            )
                        }
                    }) { Icon(Icons.Default.PictureAsPdf, contentDescription = "PDF exportieren") }
                    IconButton(onClick = { showSettings = true }) {
                        Icon(Icons.Default.Settings, contentDescription = "Einstellungen")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    RecordingSheetContent(isRecording, distance, waypoints, elapsedSeconds)()
                    val buttonContent = remember { StreckenkenntnisRecordingButtonContent(isRecording) }
                    Button(
                        onClick = {
                            when {
                                isRecording.value -> stopRecording()
                                LocationCapture.hasPermission(context) -> startRecording()
                                else -> permissionLauncher.launch(
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(12.dp)
                    ) { with(buttonContent) { Content() } }
                }
            }
            analysis?.let { result ->
                item {
                    RecordingAnalysisCard(
                        analysis = result,
                        newItems = newItems,
                        markedIds = markedIds,
                        onMarkDriven = { repo.markDriven(it.item.id); markedIds = markedIds + it.item.id },
                        onChange = { changed -> newItems = newItems.map { if (it.id == changed.id) changed else it } },
                        onSave = { state ->
                            repo.save(
                                StreckenkenntnisItem(
                                    kind = StreckenkenntnisKind.STRECKE,
                                    name = state.name.trim(),
                                    startName = state.startName.trim().ifBlank { null },
                                    endName = state.endName.trim().ifBlank { null },
                                    erworbenAmMillis = System.currentTimeMillis(),
                                    waypoints = state.segment.waypoints
                                )
                            )
                            newItems = newItems.map { if (it.id == state.id) it.copy(saved = true) else it }
                        }
                    )
                }
            }
            if (items.isEmpty()) {
                item { Text("Noch keine Einträge", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(items, key = { it.id }) { item ->
                // settings is a key, so a change of the periods or the threshold recomputes the row
                val status = remember(item, settings) { repo.statusFor(item) }
                val bis = remember(item, settings) { repo.gueltigBisDisplayFor(item) }
                val days = remember(item, settings) { repo.daysRemainingFor(item) }
                ItemCard(item, status, bis, days,
                    onDriven = { repo.markDriven(item.id) },
                    onEdit = { editing = item },
                    onDelete = { repo.delete(item.id) })
            }
        }
    }

    editing?.let { current ->
        StreckenkenntnisEditDialog(
            initial = current,
            onDismiss = { editing = null },
            onSave = { repo.save(if (it.id.isEmpty()) it.copy(id = UUID.randomUUID().toString()) else it); editing = null }
        )
    }
    if (showSettings) {
        StreckenkenntnisSettingsDialog(settings, onDismiss = { showSettings = false }) {
            repo.setSettings(it); showSettings = false
        }
    }
}

internal fun statusLabel(status: StreckenkenntnisStatus) = when (status) {
    StreckenkenntnisStatus.OK -> "OK"
    StreckenkenntnisStatus.EXPIRING_SOON -> "Läuft ab"
    StreckenkenntnisStatus.EXPIRED -> "Abgelaufen"
}

@Composable
private fun ItemCard(
    item: StreckenkenntnisItem,
    status: StreckenkenntnisStatus,
    gueltigBis: String?,
    days: Int?,
    onDriven: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val color = when (status) {
        StreckenkenntnisStatus.OK -> SuccessGreen
        StreckenkenntnisStatus.EXPIRING_SOON -> WarningOrange
        StreckenkenntnisStatus.EXPIRED -> ErrorRed
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.displayTitle, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(listOfNotNull(item.kind.title, item.ds100).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
                Text(statusLabel(status), color = color, fontWeight = FontWeight.Bold)
            }
            val route = listOfNotNull(item.startName?.let { "von $it" }, item.endName?.let { "nach $it" }).joinToString(" ")
            if (route.isNotEmpty()) Text(route, style = MaterialTheme.typography.bodySmall)
            Text("gültig bis ${gueltigBis ?: "—"}", style = MaterialTheme.typography.bodyMedium)
            days?.let {
                Text(if (it >= 0) "noch $it Tage" else "seit ${-it} Tagen abgelaufen", color = color, style = MaterialTheme.typography.bodySmall)
            }
            item.bemerkung?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onDriven) { Text("Befahren") }
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Bearbeiten") }
                    IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Löschen") }
                }
            }
        }
    }
}
