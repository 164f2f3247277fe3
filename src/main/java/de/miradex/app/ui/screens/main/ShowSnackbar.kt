/*
 * Shows msg in the given snackbar host and suspends the caller until that snackbar is dismissed.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.material3.SnackbarHostState

// ── Snackbar-Helfer ───────────────────────────────────────────────────────────

internal suspend fun showSnackbar(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}
