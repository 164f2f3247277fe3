/*
 * Lists the company's instructions (Weisungen) as cards and lets the user confirm the open ones.
 * The list comes from the repository's weisungen flow and is collected with lifecycle awareness. A
 * one-time effect asks the repository to reload that flow when a session token exists. A confirm
 * tap launches a coroutine that calls confirmWeisung, and only a false result produces a snackbar.
 * The card's status changes only when the flow emits a list in which that instruction reads as
 * confirmed.
 */
package de.miradex.app.ui.screens.weisungen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.ui.theme.WarningOrange
import kotlinx.coroutines.launch

/** Weisungen des Unternehmens; offene können quittiert werden. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeisungenScreen(navController: NavController) {
    // Collection pauses while the screen is below STARTED and resumes with the flow's current
    // value, so changes made meanwhile still appear.
    val weisungen by Repositories.company.weisungen.collectAsStateWithLifecycle()
    // Remembered so the snackbar queue survives recomposition; the Scaffold's SnackbarHost shows
    // its messages.
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched here are cancelled when the screen leaves composition, which can cut off
    // a confirm that is still running.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the refresh runs once per entry into composition and not on every
    // recomposition. Without a token nothing is fetched, and the list shows whatever the flow
    // already holds.
    LaunchedEffect(Unit) { Repositories.session.token?.let { Repositories.company.refreshWeisungen(it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Weisungen") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When the list is empty, items() adds nothing, so this hint is the only row.
            if (weisungen.isEmpty()) item { Text("Keine Weisungen vorhanden", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Keying by id ties item state to the instruction when the list reorders; ids must be
            // unique, since LazyColumn throws on duplicate keys.
            items(weisungen, key = { it.id }) { w ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(w.titel, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                        Text(w.text, style = MaterialTheme.typography.bodyMedium)
                        // The validity line appears only when gueltigBis is set.
                        w.gueltigBis?.let { Text("Gültig bis $it", style = MaterialTheme.typography.bodySmall) }
                        when {
                            // Branch order decides the case: an instruction that is both confirmed
                            // and expired shows "Quittiert", and only one that is neither gets the
                            // button.
                            w.isConfirmed -> Text("Quittiert", color = SuccessGreen, fontWeight = FontWeight.SemiBold)
                            w.isExpired -> Text("Abgelaufen", color = WarningOrange, fontWeight = FontWeight.SemiBold)
                            else -> Button(onClick = {
                                scope.launch {
                                    // The token is read at tap time, so a tap after the session
                                    // has ended does nothing and shows no message.
                                    val token = Repositories.session.token ?: return@launch
                                    // showSnackbar suspends until the message is dismissed, which
                                    // is why it runs inside the launched coroutine and not in the
                                    // click handler.
                                    if (!Repositories.company.confirmWeisung(token, w.id)) {
                                        snackbar.showSnackbar("Quittieren fehlgeschlagen")
                                    }
                                }
                            }) { Text("Quittieren") }
                        }
                    }
                }
            }
        }
    }
}
