/*
 * Defines the shared status colours and the theme that wraps the screens. MiraDexTheme picks a
 * dark or light Material 3 scheme. It takes primary, background and surface from brand colour
 * resources and the error colour from ErrorRed, and leaves every other colour role at the Material
 * default.
 */
package de.miradex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import de.miradex.app.R

/** Status colours shared by the screens. */
val ErrorRed = Color(0xFFC62828)
val SuccessGreen = Color(0xFF2E7D32)
val WarningOrange = Color(0xFFEF6C00)
val InfoPurple = Color(0xFF6A1B9A)

/** Material 3 theme built from the brand colours in res/values/colors.xml. */
@Composable
fun MiraDexTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // darkTheme defaults to the system setting, but a caller can force either scheme.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colorResource(R.color.brand_primary_dark),
            background = colorResource(R.color.brand_surface_dark),
            surface = colorResource(R.color.brand_card_dark),
            error = ErrorRed,
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.brand_primary),
            background = colorResource(R.color.brand_surface),
            surface = colorResource(R.color.brand_card),
            error = ErrorRed,
        )
    }
    // Screens read these colours through MaterialTheme.colorScheme, as the onSurfaceVariant hint
    // in the instructions list does.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
