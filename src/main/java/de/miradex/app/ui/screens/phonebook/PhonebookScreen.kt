/*
 * Shows the phonebook from PhonebookViewModel's state: a search field, three filter chips and a
 * lazy result list with a favourite star per card. Tapping a card opens a detail dialog with
 * actions to share, confirm or edit the entry. Choosing edit replaces the whole list with a
 * correction form until it is cancelled or sent. Every result callback from the view model goes to
 * one snackbar, whatever its success flag.
 */
package de.miradex.app.ui.screens.phonebook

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import de.miradex.app.data.model.PhonebookDownloadEntry
import de.miradex.app.data.model.PhonebookEntry
import de.miradex.app.ui.theme.WarningOrange
import de.miradex.app.viewmodel.PhonebookFilterMode
import de.miradex.app.viewmodel.PhonebookViewModel
import kotlinx.coroutines.launch

/** Telefonbuch: Suche, Filter, Favoriten und Detail mit Teilen, Bestätigen und Korrektur. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhonebookScreen(navController: NavController) {
    // Obtained through viewModel(), so the instance outlives recompositions of this screen.
    val vm: PhonebookViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // `selected` drives the detail dialog; `editing` swaps the list for the correction form.
    var selected by remember { mutableStateOf<PhonebookEntry?>(null) }
    var editing by remember { mutableStateOf<PhonebookEntry?>(null) }
    // The Boolean is ignored, so success and failure messages look the same.
    val onResult: (Boolean, String) -> Unit = { _, msg -> scope.launch { snackbar.showSnackbar(msg) } }

    // Refresh is disabled while a sync runs, so a second tap cannot start another one.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Telefonbuch") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    IconButton(onClick = vm::refresh, enabled = !state.isSyncing) {
                        Icon(Icons.Default.Refresh, contentDescription = "Aktualisieren")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val edit = editing
        // Copying `editing` into a local val allows the smart cast. It also keeps the form's
        // callbacks working on this entry after `editing` is reset.
        if (edit != null) {
            // Sending hands the correction to the view model and closes the form at once, without
            // waiting for the result.
            CorrectionForm(edit, Modifier.padding(padding), onDismiss = { editing = null }) { proposed, comment ->
                vm.submitCorrection(edit, proposed, comment, onResult)
                editing = null
            }
        } else Column(Modifier.fillMaxSize().padding(padding)) {
            // The bar shows during either syncing or loading.
            if (state.isSyncing || state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            OutlinedTextField(
                value = state.query,
                onValueChange = vm::onQueryChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text("Ort, RL100 oder Nummer") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the EVU chip shows a count, taken from state.count.
                listOf(PhonebookFilterMode.ALL to "Alle", PhonebookFilterMode.FAVORITES to "Favoriten", PhonebookFilterMode.EVU to "EVU (${state.count})")
                    .forEach { (mode, label) ->
                        FilterChip(selected = state.filterMode == mode, onClick = { vm.setFilterMode(mode) }, label = { Text(label) })
                    }
            }
            state.status?.let {
                Text(it, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The hint is hidden while loading. "Suchbegriff eingeben" appears only for the
                // ALL filter with a blank query; every other empty result reads "Keine Treffer".
                if (state.results.isEmpty() && !state.isLoading) item {
                    Text(
                        if (state.filterMode == PhonebookFilterMode.ALL && state.query.isBlank()) "Suchbegriff eingeben" else "Keine Treffer",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The concatenated key must be unique across the results, because LazyColumn
                // rejects duplicate keys.
                items(state.results, key = { it.favoriteKey + it.uniqueId }) { e ->
                    Card(Modifier.fillMaxWidth().clickable { selected = e }) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(e.displayTitle, fontWeight = FontWeight.SemiBold)
                                if (e.subtitle.isNotEmpty()) Text(e.subtitle, style = MaterialTheme.typography.bodySmall)
                                // Only non-blank numbers appear, each labelled with its type.
                                numbers(e).forEach { (label, value) -> Text("$label: $value", style = MaterialTheme.typography.bodySmall) }
                            }
                            // Membership in favKeys decides the star's icon, description and
                            // colour.
                            val fav = e.favoriteKey in state.favKeys
                            IconButton(onClick = { vm.toggleFavorite(e) }) {
                                Icon(
                                    if (fav) Icons.Default.Star else Icons.Default.StarBorder,
                                    contentDescription = if (fav) "Favorit entfernen" else "Als Favorit merken",
                                    tint = if (fav) WarningOrange else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Composed outside the Scaffold, so the dialog can show over either the list or the form.
    selected?.let { e ->
        val context = LocalContext.current
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(e.displayTitle) },
            text = { Text(e.shareText()) },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // The dialog stays open after sharing; the chooser lets the user pick the
                    // receiving app.
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, e.shareText())
                        context.startActivity(Intent.createChooser(send, "Kontakt teilen"))
                    }) { Text("Teilen") }
                    // The dialog closes right away, and the outcome arrives later through the
                    // snackbar.
                    TextButton(onClick = { vm.confirmEntry(e, onResult); selected = null }) { Text("Bestätigen") }
                    // Both changes happen in one click, so the dialog closes and the correction
                    // form replaces the list together.
                    TextButton(onClick = { editing = e; selected = null }) { Text("Daten bearbeiten") }
                    TextButton(onClick = { selected = null }) { Text("Schließen") }
                }
            },
        )
    }
}

/**
 * Returns label and number pairs in a fixed order, dropping null or blank numbers. An entry with a
 * blank Telefon and Mobil "123" yields only "Mobil" to "123".
 */
private fun numbers(e: PhonebookEntry) = listOf(
    "Telefon" to e.telefon, "Mobil" to e.mobil, "BASA" to e.basa, "Langwahl" to e.langwahl,
    "Ortsfunk" to e.ortsfunk, "Fax" to e.fax,
).mapNotNull { (l, v) -> v?.takeIf { it.isNotBlank() }?.let { l to it } }

/** "Daten bearbeiten": vorgeschlagene Werte und ein Kommentar. */
@Composable
private fun CorrectionForm(e: PhonebookEntry, modifier: Modifier, onDismiss: () -> Unit, onSend: (PhonebookDownloadEntry, String?) -> Unit) {
    // Labels and field values match by index. The ninth field is the comment, which starts empty
    // because its initial value is null.
    val labels = listOf("RL100", "Ort", "Telefon", "Mobil", "Fax", "BASA", "Langwahl", "Ortsfunk", "Kommentar")
    // Without a remember key the fields are filled once. Because the form leaves composition when
    // editing ends, each reopening reloads them from the entry.
    val values = remember {
        listOf(e.rl100, e.ort, e.telefon, e.mobil, e.fax, e.basa, e.langwahl, e.ortsfunk, null).map { mutableStateOf(it.orEmpty()) }
    }
    Card(modifier.fillMaxSize().padding(16.dp)) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            Text("Daten bearbeiten: ${e.displayTitle}", style = MaterialTheme.typography.titleMedium)
            labels.forEachIndexed { i, label ->
                OutlinedTextField(values[i].value, { values[i].value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = i < 8)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("Abbrechen") }
                // Every field is trimmed. RL100 and Ort are sent as they are, even when empty,
                // while the other numbers and the comment become null when blank. A Fax of "  " is
                // sent as null.
                TextButton(onClick = {
                    val v = values.map { it.value.trim() }
                    fun opt(i: Int) = v[i].ifBlank { null }
                    onSend(PhonebookDownloadEntry(v[0], v[1], opt(2), opt(3), opt(4), opt(5), opt(6), opt(7)), opt(8))
                }) { Text("Senden") }
            }
        }
    }
}
