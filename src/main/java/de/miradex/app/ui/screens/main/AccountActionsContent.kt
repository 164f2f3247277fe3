/*
 * Adds two settings rows, logout and account deletion, to the column. Neither row acts on its own:
 * a tap only sets its MutableState flag to true, and whoever owns and reads those flags handles
 * the confirmation.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// ── Konto verwalten ───────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.AccountActionsContent(
    showLogoutConfirm: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // A tap only raises the flag and does not log out, so nothing happens until the owner of
    // showLogoutConfirm reacts to it.
    SettingsRow(
        Icons.AutoMirrored.Filled.Logout,
        MaterialTheme.colorScheme.error,
        "Abmelden",
        "Nur auf diesem Gerät",
        true,
    ) { showLogoutConfirm.value = true }
    SettingsRowDivider()
    // Unlike the logout row, this one passes one more color argument. Its tap likewise only sets
    // showDeleteConfirm.
    SettingsRow(
        Icons.Default.DeleteForever,
        MaterialTheme.colorScheme.error,
        "Konto löschen",
        "Alle Daten dauerhaft entfernen",
        true,
        MaterialTheme.colorScheme.error,
    ) { showDeleteConfirm.value = true }
}
