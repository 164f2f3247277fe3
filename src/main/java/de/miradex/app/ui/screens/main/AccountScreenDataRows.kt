/*
 * Adds two account settings rows: one opens the redeem-code dialog by setting a shared flag, the
 * other requests a data export in a coroutine on the given scope and reports the outcome in a
 * snackbar.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.miradex.app.api.ApiClient
import de.miradex.app.api.extractErrorMessage
import de.miradex.app.data.repository.Repositories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AccountScreenDataRows(
    scope: CoroutineScope,
    showRedeemCode: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // A tap only sets the flag; whatever observes showRedeemCode shows the dialog.
    SettingsRow(
        Icons.Default.Key,
        MaterialTheme.colorScheme.secondary,
        "Freischaltcode einlösen",
        "Neue Funktionen aktivieren",
        true,
    ) { showRedeemCode.value = true }
    SettingsRowDivider()
    SettingsRow(
        Icons.Default.Download,
        MaterialTheme.colorScheme.tertiary,
        "Daten exportieren",
        "Kopie meiner Daten anfordern",
        true,
    ) {
        // Launched on the caller's scope so the request and the suspending showSnackbar run
        // outside the click handler; the job is cancelled together with that scope.
        scope.launch {
            // Without a session token, no request is made and no snackbar appears.
            val token = Repositories.session.token ?: return@launch
            // runCatching turns any thrown exception, such as a network failure, into null.
            val resp = runCatching { ApiClient.api.requestDataExport(ApiClient.authHeader(token)) }.getOrNull()
            // The server's message, else the error status's message or "Netzwerkfehler": a failure never reads as success.
            snackbarHostState.showSnackbar(resp?.let { it.body()?.message ?: extractErrorMessage(it, "Datenexport konnte nicht angefordert werden.") } ?: "Netzwerkfehler")
        }
    }
}
