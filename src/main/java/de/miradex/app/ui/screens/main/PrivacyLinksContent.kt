/*
 * Adds three settings rows, for the privacy policy, the imprint and the website, with dividers
 * between them. Each row opens a fixed web address through openUrl, using the Context passed in.
 */
package de.miradex.app.ui.screens.main

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import de.miradex.app.ui.components.openUrl

// ── Rechtliches ───────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.PrivacyLinksContent(context: Context) {
    // The subtitle shows the address without its scheme, while the tap handler passes the full
    // https form. Both strings must be changed together.
    SettingsRow(
        Icons.Default.Shield,
        MaterialTheme.colorScheme.primary,
        "Datenschutzerklärung",
        "vendor-site.example/datenschutz",
        true,
    ) { openUrl(context, "https://vendor-site.example/datenschutz") }
    // Dividers sit only between rows, so a new row needs one divider placed before it.
    SettingsRowDivider()
    SettingsRow(
        Icons.Default.Info,
        MaterialTheme.colorScheme.primary,
        "Impressum",
        "vendor-site.example/impressum",
        true,
    ) { openUrl(context, "https://vendor-site.example/impressum") }
    SettingsRowDivider()
    // This row follows the same pattern for the site root. The lambda captures the given Context
    // and uses it when the row is tapped.
    SettingsRow(
        Icons.Default.Public,
        MaterialTheme.colorScheme.primary,
        "Website",
        "vendor-site.example",
        true,
    ) { openUrl(context, "https://vendor-site.example") }
}
