/*
 * Two input modes, each carrying its shown title and icon: a location icon for GPS and an edit
 * icon for MANUAL.
 */
package de.miradex.app.ui.screens.wegstrecke

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.ui.graphics.vector.ImageVector

enum class Mode(val title: String, val icon: ImageVector) { GPS("GPS", Icons.Default.MyLocation), MANUAL("Manuell", Icons.Default.Edit) }
