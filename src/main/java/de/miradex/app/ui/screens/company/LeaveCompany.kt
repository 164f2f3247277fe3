/*
 * Leaves the current company, then clears and reloads the local company data and sets the dialog
 * flag to false.
 */
package de.miradex.app.ui.screens.company

import androidx.compose.runtime.MutableState
import de.miradex.app.api.ApiClient
import de.miradex.app.data.repository.Repositories

internal suspend fun leaveCompany(showLeaveDialog: MutableState<Boolean>) {
    // Without a session token nothing runs, so the dialog flag keeps its value.
    val token = Repositories.session.token ?: return
    // Errors are discarded, so the clear and reload below still run when this request fails.
    runCatching { ApiClient.api.companyLeave(ApiClient.authHeader(token)) }
    Repositories.company.clear()
    Repositories.company.refresh(token)
    showLeaveDialog.value = false
}
