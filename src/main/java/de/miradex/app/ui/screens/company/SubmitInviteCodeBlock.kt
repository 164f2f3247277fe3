/*
 * Builds the suspend block that the invite card launches to redeem a code. The block reports
 * progress and outcome only through the MutableState objects it is given, which the screen reads.
 * loading is raised at the start, and info and error are cleared before the request.
 */
package de.miradex.app.ui.screens.company

import androidx.compose.runtime.MutableState
import de.miradex.app.api.ApiClient
import de.miradex.app.api.extractErrorMessage
import de.miradex.app.data.model.CodeBody
import de.miradex.app.data.repository.Repositories
import kotlinx.coroutines.CoroutineScope

/**
 * Löst den Einladungscode beim Server ein und lädt danach die Firmendaten neu;
 * Ergebnis und Fehler landen in info und error.
 */
internal fun submitInviteCodeBlock(
    loading: MutableState<Boolean>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    inviteCode: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    loading.value = true
    info.value = null
    error.value = null
    val token = Repositories.session.token
    if (token == null) {
        // Without a session token no request is made; loading is still reset at the end of the
        // block.
        error.value = "Nicht angemeldet"
    } else {
        runCatching {
            // The input is trimmed, e.g. " AB12 " is sent as "AB12". runCatching turns a thrown
            // exception into the Netzwerkfehler message.
            ApiClient.api.companyRedeem(ApiClient.authHeader(token), CodeBody(inviteCode.value.trim()))
        }.onSuccess { resp ->
            val body = resp.body()
            // A null body counts as failure.
            if (body?.success == true) {
                info.value = body.message
                inviteCode.value = ""
                // On success the field is cleared and the company data is reloaded, so
                // CompanyScreen can switch to its company view.
                Repositories.company.refresh(token)
            } else {
                // The body's message is preferred. Without one, extractErrorMessage reads the
                // response, with the given text as fallback.
                error.value = body?.message ?: extractErrorMessage(resp, "Code konnte nicht eingelöst werden")
            }
        }.onFailure { error.value = "Netzwerkfehler: ${it.message}" }
    }
    loading.value = false
}
