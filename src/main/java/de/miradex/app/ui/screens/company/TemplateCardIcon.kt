/*
 * Draws an icon in the given tint with 8 dp padding and no content description, so accessibility
 * services treat it as decorative.
 */
package de.miradex.app.ui.screens.company

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun TemplateCardIcon(icon: ImageVector, color: Color) {
    Icon(icon, null, Modifier.padding(8.dp), color)
}
