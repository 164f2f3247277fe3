package de.miradex.app.ui.screens.main

import androidx.compose.material3.SnackbarHostState

/**
 * Same body as showSnackbarA; it also suspends until the snackbar closes.
 */
private suspend fun showSnackbarB(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}
