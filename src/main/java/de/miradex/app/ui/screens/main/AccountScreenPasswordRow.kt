/*
 * Renders the change-password settings row; a tap only sets the shared showChangePassword flag to
 * true, leaving it to whoever holds that state to open the dialog.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.AccountScreenPasswordRow(
    showChangePassword: MutableState<Boolean>,
) {
    SettingsRow(
        Icons.Default.Lock,
        MaterialTheme.colorScheme.primary,
        "Passwort ändern",
        "Neues Passwort setzen",
        true,
    ) { showChangePassword.value = true }
}
