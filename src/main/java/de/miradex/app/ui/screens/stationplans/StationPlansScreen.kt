package de.miradex.app.ui.screens.stationplans

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import de.miradex.app.data.model.RL100Station
import de.miradex.app.data.model.SavedStationPlan
import de.miradex.app.data.model.StationPlanSearchMode
import de.miradex.app.data.model.StationPlansSectionMode
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.theme.SuccessGreen
import kotlinx.coroutines.launch

/** Bahnhofspläne: per DS100 oder Bahnhofsname laden, gespeicherte öffnen und löschen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationPlansScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = Repositories.stationPlans
    val saved by repo.saved.collectAsStateWithLifecycle()
    var section by remember { mutableStateOf(StationPlansSectionMode.SUCHEN) }
    var mode by remember { mutableStateOf(StationPlanSearchMode.DS100) }
    var query by remember { mutableStateOf("") }
    var stations by remember { mutableStateOf<List<RL100Station>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val savedHit = remember(saved, query) { repo.findSaved(query) }
    val savedList = remember(saved, query) { repo.filterSaved(query) }
    fun openSaved(plan: SavedStationPlan) { if (!openPlan(context, plan)) error = "Kein PDF-Betrachter gefunden" }

    fun download(code: String, name: String) = scope.launch {
        loading = true; info = null; error = null
        repo.downloadPlan(code, name)
            .onSuccess { info = "Plan ${it.displayName} (${it.code}) gespeichert"; openSaved(it) }
            .onFailure { error = it.message ?: "Download fehlgeschlagen" }
        loading = false
    }
    fun loadByCode() = scope.launch {
        val code = query.trim().uppercase()
        repo.findSavedByCode(code)?.let { openSaved(it); return@launch }
        download(code, Repositories.rl100.byAbk(code)?.displayTitle ?: code)
    }

    // Die Bahnhofssuche braucht das RL100-Verzeichnis; es wird beim Öffnen aktualisiert.
    var catalogReady by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        Repositories.session.token?.let { Repositories.rl100.refreshIfNeeded(it) }
        catalogReady = true
    }
    LaunchedEffect(query, mode, section, catalogReady) {
        stations = if (section == StationPlansSectionMode.SUCHEN && mode == StationPlanSearchMode.BAHNHOF) Repositories.rl100.searchStations(query) else emptyList()
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Bahnhofspläne") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                }
            },
        )
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StationPlansSectionMode.entries.forEach {
                        FilterChip(section == it, onClick = { section = it; query = "" }, label = { Text(it.title) })
                    }
                }
            }
            if (section == StationPlansSectionMode.SUCHEN) item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StationPlanSearchMode.entries.forEach {
                        FilterChip(mode == it, onClick = { mode = it; query = "" }, label = { Text(it.title) })
                    }
                }
            }
            item {
                val label = when {
                    section == StationPlansSectionMode.GESPEICHERT -> "Gespeicherte Pläne filtern"
                    mode == StationPlanSearchMode.DS100 -> "DS100-Code"
                    else -> "Bahnhofsname"
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                )
            }
            if (section == StationPlansSectionMode.SUCHEN) {
                if (mode == StationPlanSearchMode.DS100) item {
                    Button(onClick = { loadByCode() }, Modifier.fillMaxWidth(), enabled = query.isNotBlank() && !loading) {
                        Icon(Icons.Default.Download, contentDescription = null)
                        Text("Plan laden", Modifier.padding(start = 8.dp))
                    }
                } else savedHit?.let { plan ->
                    item { PlanCard(plan, "Bereits gespeichert", onOpen = { openSaved(plan) }) }
                }
                if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                info?.let { item { Text(it, color = SuccessGreen) } }
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                items(stations, key = { it.abk }) { st ->
                    val selectable = st.isSelectableForPlan()
                    Card(Modifier.fillMaxWidth().clickable(enabled = selectable && !loading) {
                        repo.findSavedByCode(st.abk)?.let { openSaved(it) } ?: download(st.abk, st.displayName)
                    }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(st.displayName, fontWeight = FontWeight.SemiBold,
                                color = if (selectable) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
                            Text("${st.abk} · ${st.typ}" + if (selectable) "" else " · kein Plan", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            } else {
                if (savedList.isEmpty()) item { Text("Keine gespeicherten Pläne", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                items(savedList, key = { it.code }) { plan ->
                    PlanCard(plan, plan.standText, onOpen = { openSaved(plan) }, onDelete = { repo.delete(plan) })
                }
            }
        }
    }
}

@Composable
private fun PlanCard(plan: SavedStationPlan, note: String, onOpen: () -> Unit, onDelete: (() -> Unit)? = null) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.PictureAsPdf, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(plan.displayName, fontWeight = FontWeight.SemiBold)
                Text("${plan.code} · $note", style = MaterialTheme.typography.bodySmall)
            }
            onDelete?.let { IconButton(onClick = it) { Icon(Icons.Default.Delete, contentDescription = "Löschen") } }
        }
    }
}

/** Öffnet das PDF über den FileProvider in einem PDF-Betrachter. */
private fun openPlan(context: Context, plan: SavedStationPlan): Boolean =
    runCatching {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", Repositories.stationPlans.pdfFile(plan))
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }.isSuccess
