/*
 * Builds the account page from titled card sections and four dialogs. Each dialog is driven by its
 * own remembered boolean, which the section rows receive and set. The page reads the cached user
 * and company from repository flows, so it redraws when either changes. The password and
 * unlock-code dialogs close first, then send their request in the screen's coroutine scope using
 * the session token. They report the server message, the error body's message or a fixed text in
 * the snackbar. Logout goes through the AuthViewModel, while deletion runs in the screen scope.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import de.miradex.app.api.ApiClient
import de.miradex.app.api.extractErrorMessage
import de.miradex.app.data.model.ChangePasswordBody
import de.miradex.app.data.model.CodeBody
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.screens.auth.AuthInputRow
import de.miradex.app.ui.screens.auth.PasswordRequirements
import de.miradex.app.util.PasswordValidator
import de.miradex.app.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/** Konto: Daten des Nutzers, Firma, Passwort, Freischaltcode, Export, Abmelden, Löschen, Rechtliches. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(navController: NavController, viewModel: AuthViewModel = viewModel()) {
    // Used only by the legal links section.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val user by Repositories.session.user.collectAsStateWithLifecycle()
    // Kept as the State object rather than its value, so the company row receives it whole and
    // reads it itself.
    val companyState = Repositories.company.company.collectAsStateWithLifecycle()
    // The four flags are MutableState objects rather than delegated vars, so child composables
    // such as the password row and the action rows can set them. Each flag shows one dialog
    // composed after the Scaffold.
    val showChangePassword = remember { mutableStateOf(false) }
    val showRedeemCode = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // The page content and the dialogs below share one snackbar host, so results from either end
    // up in the same place.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Konto") }, navigationIcon = { AccountScreenBackButton(navController) }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column {
                // With no cached user, for example while logging out, the name and e-mail show as
                // empty text instead of failing.
                Text(user?.anzeigename.orEmpty(), style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                Text(user?.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Section("Unternehmen") { AccountScreenCompanyRow(navController, companyState) }
            Section("Sicherheit & Daten") {
                AccountScreenPasswordRow(showChangePassword)
                SettingsRowDivider()
                // The data rows get the scope and the snackbar host so they can start requests and
                // report results themselves.
                AccountScreenDataRows(scope, showRedeemCode, snackbarHostState)
            }
            Section("Konto verwalten") { AccountActionsContent(showLogoutConfirm, showDeleteConfirm) }
            Section("Rechtliches") { PrivacyLinksContent(context) }
        }
    }

    // The remembered fields live inside the if block, so they are dropped when the dialog closes
    // and start empty on the next opening.
    if (showChangePassword.value) {
        var alt by remember { mutableStateOf("") }
        var neu by remember { mutableStateOf("") }
        // The confirm button is enabled only when the old password is non-empty and the new one
        // passes PasswordValidator. An empty old password keeps it disabled whatever the new one
        // is.
        InputDialog("Passwort ändern", "Ändern", alt.isNotEmpty() && PasswordValidator.isValid(neu), { showChangePassword.value = false }, {
            // The dialog closes before the request starts. The coroutine still reads the typed
            // values through the captured state holders.
            showChangePassword.value = false
            scope.launch {
                // Without a token nothing is sent and no snackbar appears.
                val token = Repositories.session.token ?: return@launch
                // Any exception, such as a network failure, becomes null and is reported as
                // "Netzwerkfehler".
                val resp = runCatching { ApiClient.api.changePassword(ApiClient.authHeader(token), ChangePasswordBody(alt, neu)) }.getOrNull()
                // The body's message is used first, then the error body's "message", then the
                // fallback. A successful reply without a message also ends at the fallback,
                // because there is no error body to parse.
                showSnackbar(snackbarHostState, resp?.let { it.body()?.message ?: extractErrorMessage(it, "Passwort konnte nicht geändert werden.") } ?: "Netzwerkfehler")
            }
        }) {
            AuthInputRow("Altes Passwort", Icons.Default.Lock, alt, { alt = it }, isPassword = true)
            AuthInputRow("Neues Passwort", Icons.Default.LockOpen, neu, { neu = it }, isPassword = true)
            PasswordRequirements(neu)
        }
    }

    // Same lifecycle as the password dialog: the code field is empty again on every reopening.
    if (showRedeemCode.value) {
        var code by remember { mutableStateOf("") }
        // A blank or whitespace-only code keeps the confirm button disabled.
        InputDialog("Freischaltcode einlösen", "Einlösen", code.isNotBlank(), { showRedeemCode.value = false }, {
            showRedeemCode.value = false
            scope.launch {
                val token = Repositories.session.token ?: return@launch
                // The code is trimmed before sending, so " AB12 " goes out as "AB12".
                val resp = runCatching { ApiClient.api.redeemUnlockCode(ApiClient.authHeader(token), CodeBody(code.trim())) }.getOrNull()
                // This is null for error responses and for network failures alike.
                val body = resp?.body()
                // Neue Funktionen: Nutzer und Funktionsstände des Servers übernehmen.
                if (body?.success == true && body.user != null) Repositories.session.updateCachedUser(body.user, body.functionStates)
                // The body's message is shown even when redemption failed. Without a body, the
                // error body's message or "Code ungültig." is shown, and without any response,
                // "Netzwerkfehler".
                showSnackbar(snackbarHostState, body?.message ?: resp?.let { extractErrorMessage(it, "Code ungültig.") } ?: "Netzwerkfehler")
            }
        }) {
            // Input is upper-cased on every keystroke, so the field only ever holds capitals.
            AuthInputRow("Freischaltcode", Icons.Default.Key, code, { code = it.uppercase() })
        }
    }

    if (showLogoutConfirm.value) {
        ConfirmDialog("Abmelden?", "Du wirst auf diesem Gerät abgemeldet.", "Ja, abmelden", { showLogoutConfirm.value = false }) {
            showLogoutConfirm.value = false
            // The screen itself does not navigate after logout.
            viewModel.logout()
        }
    }

    if (showDeleteConfirm.value) {
        ConfirmDialog("Konto löschen?", "Dein Konto und alle Daten werden dauerhaft entfernt.", "Ja, löschen", { showDeleteConfirm.value = false }) {
            showDeleteConfirm.value = false
            // Runs in the composition's scope, which is cancelled if this screen leaves
            // composition before the call finishes.
            scope.launch { deleteAccountAndNavigate(navController) }
        }
    }
}

/**
 * Puts the title above a full-width card. The rows passed in stack inside the card's column.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        Card(Modifier.fillMaxWidth()) { Column(content = content) }
    }
}

/**
 * onDismiss serves both a tap outside the dialog and "Abbrechen". The confirm button follows
 * `enabled`.
 */
@Composable
private fun InputDialog(title: String, confirm: String, enabled: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content) },
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )
}

/**
 * The confirm label is drawn in the error colour because both uses are leaving or destructive
 * actions.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )
}
