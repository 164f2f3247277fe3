package de.miradex.app.ui.screens.main

import androidx.navigation.NavController
import de.miradex.app.api.ApiClient
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.Routes

/**
 * Führt die Konto-Löschung durch und navigiert anschließend zur Auth-Screen.
 *
 * Sicherheitsreihenfolge:
 *   1. Server-Konto löschen – Fehler werden ignoriert,
 *      damit die App in jedem Fall sauber lokal abgemeldet werden kann.
 *   2. Lokale Session komplett löschen (Session + alle Firmendaten).
 *   3. Zur Auth-Screen navigieren (Back-Stack bis inkl. "main" leeren).
 */
internal suspend fun deleteAccountAndNavigate(navController: NavController) {
    // Without a token the server call is skipped, but the local cleanup below still runs.
    val token = Repositories.session.token
    if (token != null) {
        try {
            // Any Throwable is swallowed here, so the local logout always follows.
            ApiClient.api.deleteAccount(ApiClient.authHeader(token))
        } catch (_: Throwable) {
            // Fehler beim Server ignorieren – lokaler Cleanup muss immer ausgeführt werden.
        }
    }
    Repositories.session.logoutLocal()
    Repositories.company.clear()
    // Popping "main" inclusively leaves no back entry to the signed-in screens.
    navController.navigate(Routes.AUTH_CHOICE) {
        popUpTo(Routes.MAIN) { inclusive = true }
    }
}
