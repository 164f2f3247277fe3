/*
 * Defines the three passenger-count categories, each carrying its own label, icon and colour, plus
 * a companion lambda that maps each category to an accent colour.
 */
package de.miradex.app.ui.screens.fahrgastzaehlung

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.Accessible
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import de.miradex.app.ui.theme.InfoPurple
import de.miradex.app.ui.theme.SuccessGreen

internal enum class CounterCategory(val title: String, val icon: ImageVector, val color: Color) {
    PERSONEN(title = "Personen", icon = Icons.Default.Person, color = Color(0xFF0A84FF)),
    ROLLSTUHL(title = "Rollstuhl", icon = Icons.Default.Accessible, color = Color(0xFFAF52DE)),
    FAHRRAD(title = "Fahrräder", icon = Icons.AutoMirrored.Filled.DirectionsBike, color = Color(0xFF34C759));

    companion object {
        // Accent colour per category, using the app theme colours where available
        val brandColor: (CounterCategory) -> Color = {
            when (it) {
                // The when has no else branch, so any new constant added to the enum must also get
                // a branch here or the code will not compile.
                PERSONEN -> Color(0xFF0A84FF)
                // ROLLSTUHL and FAHRRAD take theme colours here rather than the color passed to
                // their constructors, so the accent and the color field can differ.
                ROLLSTUHL -> InfoPurple
                FAHRRAD -> SuccessGreen
            }
        }
    }
}
