/*
 * Describes one menu entry with a numeric id, title and subtitle text, an icon, an accent colour
 * and a route string.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class MenuFunction(
    val id: Int,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val accent: Color,
    val route: String
)
