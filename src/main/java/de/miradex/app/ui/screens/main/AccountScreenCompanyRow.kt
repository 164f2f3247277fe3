/*
 * Shows a tappable settings row for the linked company, read from the supplied nullable State; a
 * tap navigates to the company route.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import de.miradex.app.data.model.CompanyInfo
import de.miradex.app.ui.Routes

@Composable
internal fun ColumnScope.AccountScreenCompanyRow(
    navController: NavController,
    companyState: State<CompanyInfo?>,
) {
    // With a company, the subtitle is its rolle with the first character uppercased ("admin"
    // becomes "Admin"); a null company, or a null rolle, falls back to German placeholder text.
    SettingsRow(
        Icons.Default.Business,
        MaterialTheme.colorScheme.primary,
        companyState.value?.name ?: "Kein Unternehmen",
        companyState.value?.rolle?.replaceFirstChar { it.uppercase() } ?: "Tippen zum Verknüpfen",
        true,
    ) { navController.navigate(Routes.COMPANY) }
}
