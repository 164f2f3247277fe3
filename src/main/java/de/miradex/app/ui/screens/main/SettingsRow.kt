/*
 * Provides the shared row layout for the account page, a full-width tappable row with a tinted
 * icon box, title, subtitle and optional chevron, plus a divider indented to line up with the
 * row's text.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Tippbare Zeile der Konto-Seite: Icon auf getönter Fläche, Titel, Untertitel, optional ein Pfeil. */
@Composable
internal fun SettingsRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String,
    chevron: Boolean,
    titleColor: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // clickable comes before the padding modifier, so the tap area and ripple include the padded
    // edges.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The background uses the tint at 12% opacity, while the icon uses the full tint.
        Box(Modifier.size(38.dp).background(tint.copy(alpha = 0.12f), RoundedCornerShape(10.dp)), Alignment.Center) {
            Icon(icon, null, tint = tint)
        }
        Column(Modifier.weight(1f)) {
            // The default Color.Unspecified leaves the theme's content colour in effect. Callers
            // pass a colour only to highlight a row.
            Text(title, color = titleColor, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (chevron) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The 68 dp start inset is 16 dp row padding + 38 dp icon box + 14 dp spacing, so the divider
 * begins under the titles.
 */
@Composable
internal fun SettingsRowDivider() = HorizontalDivider(Modifier.padding(start = 68.dp))
